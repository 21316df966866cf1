/*
 * Shows one audio playlist with player controls, a seek bar and per-track long-press actions for
 * info, sounds, sharing and caching. Between onStart and onStop it stays bound to AudioService and
 * AudioCacheService and receives local broadcasts from the player, the ringtone service and
 * Audio442250_PlaylistManager. The list is either built from resource arrays or loaded and
 * expanded by the manager service, whose broadcast makes the receiver install it, hand it to the
 * player and refresh the adapter. Each refresh or player state change starts a background
 * CacheSyncTask that corrects cache states and redraws the rows. Shuffle and repeat modes persist
 * in shared preferences.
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
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * the rows; refreshPlaylistAdapter hands this activity to PlaylistAdapter, so row taps reach
 * onItemClick and long-presses reach onCreateContextMenu with the row position.
 */
public class Audio442250 extends    AndromoActivity
                               implements  View.OnClickListener,
                                           PlaylistAdapter.ItemClickListener,
                                           PlaylistAdapter.ContextMenuListener
{
    /**
     * Walks every row of the activity's playlist on a background thread and corrects the matching
     * cache entries: pinned entries whose file is gone are unpinned, finished downloads are pinned
     * or reset, leftover playing states are stopped and the current row gets the player's state.
     * It returns true when any entry changed, so that onPostExecute redraws the rows; false leaves
     * the list untouched.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, which startCacheSync does. doInBackground reads the
         * activity's playlist and both service fields directly from the worker thread.
         */
        Audio442250 activity;


        /**
         * Does nothing and returns false when either the playlist or the cache service is missing.
         * With the player bound it runs the full pass, playback states included; without it, only
         * the file checks for pinned and downloaded entries run.
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {boolean result = false;

            if ((activity.playlist != null) &&
                (activity.audioCacheService != null))
            {
                // Both settings are read once, so every row in this pass is judged by the same
                // values even if they change while the loop runs.
                boolean    cacheEnabled = CacheSettings.isCacheEnabled();
                boolean    queueEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem  currentItem  = null;
                boolean    playlistIsActive = false;

                if (null != activity.audioService)
                {
                    // Computed once per pass: whether the player is working on this activity's
                    // list. Playback states below are written only when this holds.
                    playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (playlistIsActive)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the player is on another list, isCurrent has no effect, because
                        // both later checks that use it also require playlistIsActive.
                        currentItem = AudioItem.empty();
                    }

                // Counted once before the loop; rows added during the pass are not visited.
                final int  trackCount = activity.playlist.size();

                    // isCancelled is checked on every step, so onStop, which cancels the task,
                    // ends the pass at the next row.
                    for (int trackIndex = 0; ((trackIndex < trackCount) && (! isCancelled())); trackIndex++)
                    {
                    AudioItem  item = activity.playlist.getItem(trackIndex);

                        // Rows without an item are skipped and leave result unchanged.
                        if (null == item)
                        {
                            continue;
                        }

                    String  trackUrl = item.uri;
                    boolean isCurrent = item.isSameAs(currentItem);

                        // Tracks the cache service has no entry for are not touched here, though
                        // the current-row step further down still writes their state.
                        if (activity.audioCacheService.contains(trackUrl))
                        {
                        CacheItem  cacheItem = activity.audioCacheService.getItem(trackUrl);

                            // A pinned entry stays pinned only while caching is on, its file name
                            // is non-empty and the file exists at the service path for this URL;
                            // any failing check unpins it. Example: with caching switched off in
                            // settings, every pinned row is unpinned in one pass and result
                            // becomes true.
                            if (cacheItem.cached)
                            {
                            boolean  delete = false;

                                if (cacheEnabled)
                                {
                                    if ((activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getPath(trackUrl)).exists()))
                                    {
                                        delete = false;
                                    }
                                    else
                                    {
                                        delete = true;
                                    }
                                }
                                else
                                {
                                    delete = true;
                                }

                                if (delete)
                                {
                                    activity.audioCacheService.setCached(trackUrl, false);

                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                            boolean  pin = false;

                                if (cacheEnabled)
                                {
                                    if ((activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getPath(trackUrl)).exists()))
                                    {
                                        pin = true;
                                    }
                                    else
                                    {
                                        pin = false;
                                    }
                                }
                                else
                                {
                                    pin = false;
                                }

                                if (pin)
                                {
                                    activity.audioCacheService.setCached(trackUrl, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }


                            // This uses the state read from getItem above, not anything set in
                            // this iteration. Queued entries are requested again only while
                            // queueing is enabled, and only for cacheable, non-live tracks.
                            if (queueEnabled && (cacheItem.state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isCacheable() && ! item.type.isLive())
                                {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((cacheItem.state == CacheItem.CacheState.PLAYING) ||
                                        (cacheItem.state == CacheItem.CacheState.STREAMING))
                            {
                                if (! playlistIsActive || ! isCurrent)
                                {
                                    activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);

                                    result = true;
                                }
                            }
                        }

                        // This step lies outside the contains check, so the current row of the
                        // active list always receives the player's state; the STOPPED step above
                        // never reaches this row, since it skips the current track.
                        if (playlistIsActive && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                // Streaming and playing from a local copy are written as different
                                // states.
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                }

                                result = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                // A paused player marks the row PAUSED; a stopped or preparing
                                // player leaves the entry as it was.
                                activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);

                                result = true;
                            }
                        }
                    }
                }
                else
                {
                // Without a bound player only the file checks run: pinned entries may be unpinned
                // and downloaded ones pinned or reset, while playback states are left alone.
                final int  trackCount = activity.playlist.size();

                    for (int trackIndex = 0; ((trackIndex < trackCount) && (! isCancelled())); trackIndex++)
                    {
                    AudioItem item = activity.playlist.getItem(trackIndex);

                        if (null == item)
                        {
                            continue;
                        }

                    String trackUrl = item.uri;

                        if (activity.audioCacheService.contains(trackUrl))
                        {
                        CacheItem     cacheItem = activity.audioCacheService.getItem(trackUrl);
                        boolean       delete;


                            if (cacheItem.cached)
                            {
                                delete = false;

                                if (cacheEnabled)
                                {
                                    if ((activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getPath(trackUrl)).exists()))
                                    {
                                        delete = false;
                                    }
                                    else
                                    {
                                        delete = true;
                                    }
                                }
                                else
                                {
                                    delete = true;
                                }

                                if (delete)
                                {
                                    activity.audioCacheService.setCached(trackUrl, false);

                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                            boolean  pin = false;

                                if (cacheEnabled)
                                {
                                    if ((activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getPath(trackUrl)).exists()))
                                    {
                                        pin = true;
                                    }
                                    else
                                    {
                                        pin = false;
                                    }
                                }
                                else
                                {
                                    pin = false;
                                }

                                if (pin)
                                {
                                    activity.audioCacheService.setCached(trackUrl, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

        // The boolean is boxed because the raw AsyncTask signature returns Object; onPostExecute
        // casts it back.
        return new Boolean(result);
        }



        @Override
        protected final void onCancelled()
        {
        }



        @Override
        protected final void onPostExecute(final Object result)
        {
        // Always a Boolean, since doInBackground returns nothing else.
        Boolean  obj = (Boolean) result;

            // Rows are redrawn only when the pass changed something, the task was not cancelled
            // and the list view exists; obj is unboxed here.
            if (! isCancelled() && obj && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    // notifyDataSetChanged rebinds every row, so each picks up its new cache
                    // state.
                    adapter.notifyDataSetChanged();
                }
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
   * Registered in onStart for the two SetRingtoneService result actions and removed in onStop;
   * both branches leave the screen as it is.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        String action = intent.getAction();

            if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }



    /**
     * Receives the playlist manager's results. A loaded list is installed, handed to the player
     * and saved; a missing saved list starts a fresh expansion; an expanded list is installed
     * without saving here, since expandPlaylist already asked the manager to save after expanding;
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        String action = intent.getAction();

            if ("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            // Worked out before the playlist field is replaced, so it compares the player's list
            // with the old local one. True when the player has no list or is on the old one; false
            // when it holds a different list, which is then left alone.
            boolean              setPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
            // Modes come from preferences rather than from the loaded list, so the user's last
            // choice wins over whatever the saved file held.
            Playlist.RepeatMode  repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager keeps its result in a static current playlist; null means there is
            // nothing to install and the broadcast has no effect.
            Playlist             audioListPlaylist = Audio442250_PlaylistManager.getCurrentPlaylist();

                if (audioListPlaylist != null)
                {
                    playlist = audioListPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field was just set to the new list, so the argument and the field are
                    // the same object when syncServicePlaylist compares them with the player's
                    // list.
                    syncServicePlaylist(playlist);

                    // Refreshing the adapter also starts a cache pass and may start a pending
                    // autoplay.
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The newly installed list is written back through the manager's SAVE action.
                    savePlaylistToFile();

                    if (setPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // A paused player on this list restarts the blink that marks the paused
                    // position.
                    if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved list, expandPlaylist builds a new one from the track resources and
                // starts the refresh animation; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            boolean              setPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
            Playlist.RepeatMode  repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist             audioListPlaylist = Audio442250_PlaylistManager.getCurrentPlaylist();

                if (audioListPlaylist != null)
                {
                    playlist = audioListPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (setPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when no list arrived, so the refresh action does not keep
                // animating.
                stopRefreshAnimation();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.broadcast.ERROR".equals(action))
            {
            // The status travels as an enum name; a missing extra leaves the broadcast without
            // effect.
            String                   statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                // Enum.valueOf throws IllegalArgumentException for a name PlaylistStatus does not
                // define.
                PlaylistStatus  status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            // Only expansion drives the refresh animation, so only an expansion
                            // error stops it.
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }





    /**
     * Registered in onStart and removed in onStop. Every broadcast is dropped unless the player is
     * working on this activity's list, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {

        String action = intent.getAction();

            if (! isPlaylistActive())
            {
                return;
            }

            // STATE_CHANGED sets buttons, seek bar, title and blink for the new state, then
            // redraws the rows and starts a cache pass.
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
            {
            String            stateName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");

                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

            // Enum.valueOf throws on an unknown name and on a null extra.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // While preparing, the title is taken from the player, the pause button is
                    // shown, and position and time return to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // updatePlayerUi also schedules the 1000 ms progress updates while playing.
                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows the play button and starts the blink on the current time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        // onStop clears seekBar, so it is looked up again before use.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title, unless the title already shows the
                        // no-track placeholder.
                        if ((statusText != null) && ! statusText.equals(getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

            // recyclerView is set in onCreate and read here directly. Redrawing every row and
            // starting a cache pass keeps each row's playing or paused marker in step with the new
            // state.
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
                // The position is in the seek bar's units, whose maximum updatePlayerUi sets from
                // the player's duration; a missing extra counts as 0.
                int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track placeholder. A non-empty text is
                // replaced by an empty one while the player is stopped and the title shows
                // anything but the placeholder. Example: stopped with title "Intro", the new text
                // is dropped and the title becomes empty.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)  &&
                            (statusText != null) &&
                            !statusText.equals(getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
            {
            // The error text replaces the title; a missing message leaves the title as it was.
            String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }




  /**
   * The activity title resource is what analytics records as this screen's title.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio442250_activity_title);
  }



  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  
  /**
   * Reachability of the parent screen is decided by the shared ParentChecker, with "material" as
   * its second argument.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }


  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }


  /**
   * Names of the parent activity classes come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(com.jalvomex.nadadering.mobilelegends.R.array.activity_000_classes);
  }
 
 
 
  @Override
  protected void setContentView()
  {
    setContentView(com.jalvomex.nadadering.mobilelegends.R.layout.audio_main);
  }
  

  
    /**
     * A negative position is ignored; any other position starts that row through playTrackAt.
     */
    @Override
    public void onItemClick(final int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }



    /**
     * Every entry uses the row position as its item id so onContextItemSelected can find the track
     * again, while the group id names the action. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
        AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                // A valid row with a null item still gets the generic header, but no info entry.
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_INFO_GROUP, position, 0, com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; hasTelephony treats a missing
            // TelephonyManager as present.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(RINGTONE_GROUP, position, 0, com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(NOTIFICATION_SOUND_GROUP, position, 0, com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_notification_sound);
            }


            if (alarmMenuEnabled)
            {
                menu.add(ALARM_SOUND_GROUP, position, 0, com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_alarm_sound);
            }


            if (shareMenuEnabled)
            {
                menu.add(SHARE_GROUP, position, 0, com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_share);
            }
        }
    }



  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only the system write-settings screen reports back here.
    switch (requestCode)
    {
        case REQUEST_WRITE_SETTINGS:
        {
            // Below Android M there is no runtime grant to check. The stored request continues
            // only when both the sound type and the track index are still set, as
            // requestWriteSettingsPermission left them.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this))
            {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                {
                    setTypeWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                // A refusal clears the pending request so no later permission result acts on it.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
            break;
        }

        default:
        {
            break;
        }
    }

    // The superclass sees every result, this one included.
    super.onActivityResult(requestCode, resultCode, data);
  }



  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }



    /**
     * Dispatches the player buttons by view id. Play, pause and stop go to the service only when
     * it is bound; previous and next go to the player when it works on this list and otherwise
     * just move this list's cursor.
     */
    @Override
    public void onClick(final View view)
    {
        if (view == null)
        {
            return;
        }

         int viewId = view.getId();

         if (viewId == com.jalvomex.nadadering.mobilelegends.R.id.play)
         {
            if (audioService != null)
            {
                // The player always receives this list before play, so pressing play takes over
                // from any other list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;


                // The intent uses the service's own action string and class, so the command
                // reaches the same service the activity is bound to.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio442250.this, audioService.getClass());

                // The track index is this list's current index, or 0 without a list.
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == com.jalvomex.nadadering.mobilelegends.R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, Audio442250.this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, Audio442250.this, audioService.getClass()));
            }
        }
        else if (viewId == com.jalvomex.nadadering.mobilelegends.R.id.prev)
        {
            if (isPlaylistActive())
            {
                Intent  intent = new Intent(audioService.getPreviousAction(), null, Audio442250.this, audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                // Without the player on this list, previous only moves the local selection and the
                // redraw shows it; nothing plays.
                playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio442250.this, com.jalvomex.nadadering.mobilelegends.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == com.jalvomex.nadadering.mobilelegends.R.id.next)
        {
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio442250.this, audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                // Moves forward with MANUAL as the reason; the redraw shows the new selection.
                playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio442250.this, com.jalvomex.nadadering.mobilelegends.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == com.jalvomex.nadadering.mobilelegends.R.id.indicator_shuffle)
        {Playlist.ShuffleMode  mode = getShuffleMode();


            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                 setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.jalvomex.nadadering.mobilelegends.R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.jalvomex.nadadering.mobilelegends.R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == com.jalvomex.nadadering.mobilelegends.R.id.indicator_repeat)
        {
        Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and
            // shown in a toast.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.jalvomex.nadadering.mobilelegends.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.jalvomex.nadadering.mobilelegends.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.jalvomex.nadadering.mobilelegends.R.string.repeat_is_off));
                    break;
            }
        }
    }



    /**
     * The item id holds the row position set in onCreateContextMenu and the group id the action.
     * Most groups return true themselves; PLAY, RESUME and a DOWNLOAD that got its PendingIntent
     * break out of the switch instead and reach the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int position = item.getItemId();

        // An id of -1 carries no row, so the item goes to the superclass.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }


        switch (item.getGroupId())
        {
            case AUDIO_INFO_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                    boolean isStream = audioItem.type.isLive();

                        // Stored before showDialog because onPrepareDialog for the progress dialog
                        // reads pendingItem to start the lookup.
                        pendingItem = audioItem;

                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            }

            case RINGTONE_GROUP:
            {
                if (ringtoneMenuEnabled)
                {
                    // From Android M on, writing system sounds needs WRITE_SETTINGS. When it is
                    // already granted the flow goes on to the storage permission; otherwise the
                    // user is sent to the system screen and onActivityResult resumes with the same
                    // type and position.
                    if (canWriteSettings())
                    {
                        setTypeWithPermission(RINGTONE_WRITE_SETTINGS_PERMISSION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_WRITE_SETTINGS_PERMISSION, position);
                    }
                }
                return true;
            }

            case NOTIFICATION_SOUND_GROUP:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTypeWithPermission(NOTIFICATION_SOUND_WRITE_SETTINGS_PERMISSION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_WRITE_SETTINGS_PERMISSION, position);
                    }
                }
                return true;
            }

            case ALARM_SOUND_GROUP:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTypeWithPermission(ALARM_SOUND_WRITE_SETTINGS_PERMISSION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_SOUND_WRITE_SETTINGS_PERMISSION, position);
                    }
                }
                return true;
            }


            case SHARE_GROUP:
            {
                // Shares a line of text describing the long-pressed track; a missing playlist or
                // item shows a toast instead.
                if (shareMenuEnabled)
                {
                Intent intent = null;

                    if (playlist != null)
                    {
                    AudioItem current = playlist.getItem(position);

                        if (current != null)
                        {
                        String nowPlaying = getNowPlayingText(current);

                            // An empty formatted text falls back to the app label.
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);

                        return true;
                    }
                }
                return true;
            }

            case PLAY_GROUP:
            case RESUME_GROUP:
            {
                // Same as tapping the row.
                playTrackAt(position);
                break;
            }

            case PAUSE_GROUP:
            {
                // Pause and stop act only on the player's own playlist and its current track.
                // Autoplay is cleared so the player does not move on by itself.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                Intent  intent = new Intent(audioService.getPauseAction(), null, Audio442250.this, audioService.getClass());

                    startService(intent);
                }
                return true;
            }


            case STOP_GROUP:
            {
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                Intent  intent = new Intent(audioService.getStopAction(), null, Audio442250.this, audioService.getClass());

                    startService(intent);
                }
                return true;
            }


            // Resets the stored integer for this track's URI to 0. For the current track of the
            // active list the player is also rewound to 0 with autoplay off. With the cache
            // service unbound and the row not current, nothing happens and the rows are not
            // redrawn.
            case PIN_GROUP:
            {
                if ((audioService != null) && (playlist != null))
                {
                boolean  doPin = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setIntValue(playlist.getUri(position), 0);
                        }

                        doPin = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setIntValue(playlist.getUri(position), 0);
                        doPin = true;
                    }

                    if (doPin)
                    {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case UNPIN_GROUP:
            {
                if (playlist != null)
                {
                AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null)
                    {
                        // A bound cache service deletes the entry directly; otherwise a DELETE
                        // intent with the track URI starts AudioCacheService to do it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(trackItem.uri);
                        }
                        else
                        {
                        Intent  intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", trackItem.uri);

                            startService(intent);
                        }

                        return true;
                    }
                }
                return true;
            }

            case DOWNLOAD_TO_LOCAL_GROUP:
            {
                if (playlist != null)
                {
                AudioItem trackItem = playlist.getItem(position);

                    // Only cacheable tracks that are not live streams are queued, and the intent
                    // path sends AUTOPLAY as false.
                    if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(trackItem.uri);
                        }
                        else
                        {
                        Intent  intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);

                            startService(intent);
                        }

                        return true;
                    }
                }
                return true;
            }

            case DOWNLOAD_GROUP:
            {
                if (playlist != null)
                {
                AudioItem trackItem = playlist.getItem(position);

                    // Downloads the track and gives the cache service a PendingIntent that sends
                    // PLAY for this row to AudioService. That intent carries the row position, the
                    // playlist id, the manager's action prefix, the title and a nested
                    // PendingIntent that reloads the saved playlist file.
                    if ((trackItem != null) && (trackItem.isCacheable()) && !trackItem.type.isLive())
                    {
                    // Fresh request codes from IdGenerator keep these PendingIntents apart from
                    // each other and from earlier ones, since the system reuses a PendingIntent
                    // whose request code and intent, extras aside, match.
                    int autoPlayRequestCode = IdGenerator.next();
                    Playlist autoPlayPlaylist = playlist;
                    String autoPlayTitle = trackItem.title;


                        Intent autoPlayIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, Audio442250.this, AudioService.class);
                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                        if (autoPlayPlaylist != null)
                        {
                            autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                        }

                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442250_PlaylistManager.getActionPrefix());

                        // A null or empty title is left out of the intent.
                        if ((autoPlayTitle != null) && !autoPlayTitle.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", autoPlayTitle);
                        }

                    Intent loadIntent = Audio442250_PlaylistManager.createLoadIntent(this, "Audio442250_playlist.json");

                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent autoPlayPending = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);

                        if (autoPlayPending != null)
                        {
                            // A bound cache service downloads directly and the break reaches the
                            // analytics calls; unbound, a DOWNLOAD intent with AUTOPLAY true and
                            // the PendingIntent starts the service instead.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.uri, false, true, autoPlayPending);
                                break;
                            }

                            Intent          intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", autoPlayPending);

                            startService(intent);
                            break;
                        }

                        // Reached only when no PendingIntent was returned.
                        Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            case CANCEL_GROUP:
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null)
                    {
                        // Cancelling works only through a bound cache service; unbound, the
                        // request has no effect.
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;
            }


            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Reached only through the breaks in PLAY, RESUME and DOWNLOAD.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        return true;
    }



  /**
   * Builds the controls, restores saved UI state, then obtains the playlist. When the manager is
   * idle, an expandable list is loaded from its saved file and a fixed list is built at once; when
   * the manager is already busy, the screen waits for its broadcast and resumes the refresh
   * animation if it is expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);


    // Used in onStart and onStop to register and remove the three receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(Audio442250.this);

    setToolbarTitle(com.jalvomex.nadadering.mobilelegends.R.string.Audio442250_activity_title);

  ViewStub  viewStub = (ViewStub) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.music_controls);

    if (viewStub != null)
    {
        // The stub is replaced by music_controls; NO_ID as inflated id lets the inflated root keep
        // the id from its own layout.
        viewStub.setLayoutResource(com.jalvomex.nadadering.mobilelegends.R.layout.music_controls);
        viewStub.setInflatedId(View.NO_ID);

    View  viewStubInflated = viewStub.inflate();

        if (viewStubInflated == null)
        {
            viewStub.setVisibility(View.GONE);
        }
    }



    // Buttons are looked up after the stub is inflated, so views from music_controls can be found;
    // the fields may already hold views.
    if (playButton == null)
    {
        playButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.play);
    }
    if (playButton != null)
    {
        playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
        pauseButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.pause);
    }
    if (pauseButton != null)
    {
        pauseButton.setOnClickListener(this);
    }

    // Previous, next, shuffle and repeat are kept only as locals here; shuffle and repeat are
    // found again later when their icons are recolored.
    ImageButton prevButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.prev);

    if (prevButton != null)
    {
        prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.next);

    if (nextButton != null)
    {
        nextButton.setOnClickListener(this);
    }

ImageButton  shuffleButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_shuffle);

    if (shuffleButton != null)
    {
        shuffleButton.setOnClickListener(this);
    }

ImageButton  repeatButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_repeat);

    if (repeatButton != null)
    {
        repeatButton.setOnClickListener(this);
    }


        // Rows form a vertical list; recyclerView is expected to exist, as most later uses read it
        // directly.
        recyclerView = (RecyclerView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);


        // -1 means no label id is known yet.
        if (labelResId == -1)
        {
            // The label is used when share text falls back to the app name.
            labelResId = ColorUtils.getLabelResId(this);
        }



// The local flag also turns true when a lookup was in progress, while the field keeps only the
// saved dialog flag; either one makes the playlist reload at once below.
boolean  showingTrackInfo = false;

// Check to see if the Activity is being restarted after
// having been stopped due to running out of memory.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            // The last string hasNewMetadata compares against survives recreation.
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
            // A saved pending item means a lookup was under way; onPrepareDialog starts it again
            // when the progress dialog is shown again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_PENDING_ITEM);
            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            // The saved title is shown again at once.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restoring refreshAnimating lets onCreateOptionsMenu restart the animation once the
            // refresh item exists.
            refreshAnimating = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        // A recreated activity has already had its autoplay track.
        if ((intent != null) && (savedInstanceState == null))
        {
            // -1 means no autoplay; a value of 0 or more is considered once both the list and the
            // player are ready, by refreshPlaylistAdapter or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            /* boolean fromNotification = */ intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager operation still running will deliver the playlist by broadcast, so no new
        // request is made.
        if (! Audio442250_PlaylistManager.isLoading(this))
        {
            // isExpandable decides from the track types and files whether the list has to be built
            // by the manager.
            playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio442250_track_types,
                                                    R.array.Audio442250_track_files);

            // needRefreshAction keeps the refresh item in the options menu.
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A dialog being restored forces an immediate reload; otherwise a cached playlist up to a day old is used
                loadPlaylist((this.showingTrackInfo || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
            // Fixed playlists are built directly from the resource arrays, in the order passed to
            // fromResources, and shown at once.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Audio442250/playlist_867437_245788_442250";

            Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                                                                              R.array.Audio442250_track_files,
                                                                              R.array.Audio442250_track_titles,
                                                                              R.array.Audio442250_track_descriptions,
                                                                              R.array.Audio442250_track_types);

                // The built list carries the saved modes and this class name as its owner.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();

                // The list is shown at once; refreshPlaylistAdapter also starts a cache pass and
                // may start autoplay.
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flags are worked out here; after recreation they
            // come from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Audio442250_track_types,
                                                        R.array.Audio442250_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Resumes the animation for an expansion already running.
            if (Audio442250_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }



      // Volume keys on this screen change the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // An ad is loaded into contentAdLayout; onDelayedAdLoad loads again into the same container.
      AdHelper.loadAd(Audio442250.this, (LinearLayout) findViewById(R.id.contentAdLayout));



    Display  display = ((WindowManager) (getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();

      if (display != null)
      {
        // Rotation at creation; -1 remains when no display is returned.
        displayRotation = display.getRotation();
      }

      // -1 takes text colors from the toolbar theme until onToolbarSwatchReady supplies its own.
      applyToolbarColors(-1);
  }


    /**
     * Creates the two managed dialogs once; their content is filled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case AUDIO_INFO_DIALOG:
            {
            android.support.v7.app.AlertDialog.Builder  builder = new android.support.v7.app.AlertDialog.Builder(this);

                // The view is kept in infoDialogView so onPrepareDialog and onSaveInstanceState
                // can reach its fields and scroll view.
                infoDialogView =
                        (LayoutInflater.from(this)).inflate(com.jalvomex.nadadering.mobilelegends.R.layout.audio_track_info, null);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(infoDialogView);
                builder.setPositiveButton(android.R.string.ok,
                                          new DialogInterface.OnClickListener()
                                          {
                                              @Override
                                              public void onClick(DialogInterface dialog,
                                                                  int             whichButton)
                                              {
                                                // With the flag cleared, onPrepareDialog leaves the
                                                // dialog unfilled and onCreate no longer forces a
                                                // reload after recreation.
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

                return builder.create();
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
                // Indeterminate progress shown while a metadata or file-info task runs.
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(com.jalvomex.nadadering.mobilelegends.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the dialog cancels the running lookup and removes the dialog
                        // so the next showDialog builds a fresh one; with no task, cancel only
                        // closes it.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return dialog;
            }

            default:
            {
                break;
            }
        }

        return super.onCreateDialog(id);
    }



    /**
     * Builds the options menu and keeps a reference to the refresh item for the animation helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(com.jalvomex.nadadering.mobilelegends.R.menu.audio_list_options_menu, menu);


        // With the share icon enabled, the share item is always shown as an action with its icon;
        // otherwise it is removed.
        if (shareIconEnabled)
        {
        MenuItem shareItem = menu.findItem(R.id.share);


            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.jalvomex.nadadering.mobilelegends.R.id.share);
        }

        // An animation requested before the menu existed starts now that the refresh item is
        // known.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.jalvomex.nadadering.mobilelegends.R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }



  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // Loads the ad again into the same container used in onCreate.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }



  @Override
  protected void onDestroy()
  {
    // Any running info lookup is cancelled, and the references to it, its item and the player are
    // dropped.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }



    /**
     * Handles shuffle, repeat, stop, jump to current track, share and refresh. handled stays true
     * only for items fully dealt with here; the rest, both shuffle items included, are also
     * offered to the superclass, whose true result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
    boolean  handled = true;


        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Without a list the repeat choice goes to the superclass and nothing is saved.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio442250.this, audioService.getClass()));
                }
                break;
            }

            case R.id.goto_current_track:
            {
                // Scrolls to the current row only while the player is on this list and not
                // stopped; otherwise a toast says there is no current track.
                if (isPlaylistActive() && ! audioService.isStopped())
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share:
            {
                    // Share text is built in this order: the player's title, unless it is empty or
                    // the no-track placeholder, plus the URL for streams; then the local current
                    // item; then a line naming the app label.
                    String share = "";

                        // isPrepared gates use of the player's title and current item.
                        if ((audioService != null) && audioService.isPrepared())
                        {
                        String title = audioService.getNowPlayingText();

                            if ((title != null) && (title.length() > 0))
                            {
                                if (! title.equals(getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track)))
                                {
                                    share = getString(R.string.listening_to, title);
                                }
                            }

                        AudioItem currentItem = audioService.getCurrentItem();

                            if ((currentItem != null) && currentItem.hasWebUri())
                            {
                                if (share.length() > 0)
                                {
                                    share += " ";
                                }

                                share += currentItem.uri;
                            }
                        }
                        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        {
                            // Without a prepared player the current local row is formatted
                            // instead.
                            share = getNowPlayingText(playlist.getCurrentItem());
                        }

                        if (share.length() == 0)
                        {
                            share = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                        }

                    Intent intent = new Intent(Intent.ACTION_SEND);

                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, share);

                        startActivity(intent);

                    break;
                }

            case R.id.refresh:
            {
                // Saving the scroll row first lets refreshPlaylistAdapter scroll back to it when
                // the expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        // Unhandled items go to the superclass; true from it wins, otherwise false is returned.
        if (! handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }

        return handled;
    }



  @Override
  protected void onPause()
  {
    super.onPause();

    // Scroll row and player state are saved each time the screen leaves the foreground.
    savePlaylistState();

    // retainingInstance is set in onRetainCustomNonConfigurationInstance and reset here.
    retainingInstance = false;
  }



    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Fills the info dialog from the trackInfo fields. Each optional section, with its
            // heading, divider line and text, is shown only when its value is non-empty and hidden
            // otherwise.
            case AUDIO_INFO_DIALOG:
            {

                // Returns when no info is meant to be shown or the view is missing, leaving the
                // dialog as it was.
                if (! showingTrackInfo || (infoDialogView == null))
                {
                    return;
                }


            TextView text = (TextView) infoDialogView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.title_text);

                if (text != null)
                {
                    // An empty title shows the no-title text.
                    text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }


            View heading = infoDialogView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.artist_heading);
            View line = infoDialogView.findViewById(R.id.artist_line);

                text = (TextView) infoDialogView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }


                heading = infoDialogView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.album_heading);
                line = infoDialogView.findViewById(R.id.album_line);
                text = (TextView) infoDialogView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }


                heading = infoDialogView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.year_heading);
                line = infoDialogView.findViewById(R.id.year_line);
                text = (TextView) infoDialogView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }


                heading = infoDialogView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.shoutcast_heading);
                line = infoDialogView.findViewById(R.id.shoutcast_line);
                text = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.description_heading);
                line = infoDialogView.findViewById(R.id.description_line);
                text = (TextView) infoDialogView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable, so it runs after
                    // the dialog has laid out its text.
                    final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    scrollView.scrollTo(0, infoScrollY);
                                                }
                                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }


                break;
            }

            case GETTING_TRACK_INFO_DIALOG:
            {
            // Starts the lookup for pendingItem: live streams go to MetadataFetchTask, asset
            // tracks to AssetInfoTask and others to StreamInfoTask. Each is stored in pendingTask
            // so cancelling the dialog can stop it.
            final AudioItem item = pendingItem;

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        // hasNewMetadata is true when the URI differs from lastBadHtml; when it
                        // matches, no fetch is made and empty metadata is shown directly.
                        if (hasNewMetadata(item.uri))
                        {
                            pendingItem = item;

                        // The callback is built with this activity and the item.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio442250$16(this, item));

                            pendingTask = fetchTask;
                            fetchTask.execute(new String[] {item.uri});
                            return;
                        }

                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    // Kept for the asset and stream lookups below.
                    pendingItem = item;

                TrackInfoCallback listener = new Audio442250$17(this, item);

                    // Asset tracks are opened from the app's assets, inside the playlist folder
                    // when one is set. Other tracks go to StreamInfoTask by URL.
                    if (item.isAsset())
                    {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);

                        pendingTask = assetTask;

                        try
                        {
                            String fileName = item.uri;
                            // A screen recreated before its playlist has loaded has no folder yet.
                            String folder = (playlist != null) ? playlist.folder : null;

                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder leaves the uri alone.
                            if ((folder != null) && !("".equals(folder)))
                            {
                                fileName = folder + "/" + fileName;
                            }


                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor.
                            assetTask.execute(new AssetFileDescriptor[] {(getAssets()).openFd(fileName)});
                            return;
                        }
                        catch (IOException ex)
                        {
                            // The failed lookup is forgotten and a runnable built with this
                            // activity and the item is posted to the main handler.
                            ex.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio442250$18(this, item));
                            }
                            return;
                        }
                    }

                StreamInfoTask fileTask = new StreamInfoTask(listener);

                    pendingTask = fileTask;
                    fileTask.execute(new String[] {item.uri});
                    return;
                }

                // With no item there is nothing to look up, so the progress dialog is removed, and an
                // error toast shown, after the current show completes.
                if (handler != null)
                {
                    handler.post(new Audio442250$19(this));
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }



    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
    MenuItem  item = menu.findItem(com.jalvomex.nadadering.mobilelegends.R.id.shuffle_mode);

        if (item != null)
        {
        SubMenu  subMenu = item.getSubMenu();

            if (subMenu != null)
            {
            // SEQUENTIAL checks shuffle off; any other mode checks shuffle on.
            MenuItem subMenuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.jalvomex.nadadering.mobilelegends.R.id.shuffle_mode_off : R.id.shuffle_mode_on));

                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }


        item = menu.findItem(com.jalvomex.nadadering.mobilelegends.R.id.repeat_mode);

        if (item != null)
        {
        SubMenu  subMenu = item.getSubMenu();

            if (subMenu != null)
            {
            Playlist.RepeatMode mode = getRepeatMode();
            int                 menuItemId;

                switch (mode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    // An unexpected mode shows repeat off.
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

            MenuItem subMenuItem = subMenu.findItem(menuItemId);

                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }




  /**
   * The request code is the sound type chosen in setTypeWithPermission. Example: code 2 granted
   * sets the stored track as the notification sound. Denied or empty results do nothing, and the
   * pending type and track are cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
  {
    switch (requestCode)
    {
        case RINGTONE_WRITE_SETTINGS_PERMISSION:
        {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case NOTIFICATION_SOUND_WRITE_SETTINGS_PERMISSION:
        {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case ALARM_SOUND_WRITE_SETTINGS_PERMISSION:
        {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }




    /**
     * On return to the screen, an expandable list follows the manager's last status: EXPANDED
     * rebuilds the list, SAVED reloads the file with a one-day maximum age, and any other status
     * leaves it.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

        PlaylistStatus  status = Audio442250_PlaylistManager.readStatus(this);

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



    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }



  @Override
  protected void onResume()
  {
    super.onResume();
  }



  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that an instance is being kept across a configuration change; onPause clears the flag.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }



  /**
   * Saves the dialog and refresh state that onCreate restores. The pending item is saved only when
   * present, and the info scroll offset only while the dialog is shown and its view exists.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingItem != null)
    {
      savedInstanceState.putParcelable(SAVED_PENDING_ITEM, pendingItem);
    }

    savedInstanceState.putString(SAVED_LAST_BAD7_HTML, lastBadHtml);

    // Save the showingTrackInfo flag
    savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

    if (showingTrackInfo && (infoDialogView != null))
    {
    View  view = infoDialogView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.scrollview);

      if (view != null)
      {
        // Read from the scroll view itself so the restored dialog returns to the same place.
        infoScrollY = view.getScrollY();
        savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, infoScrollY);
      }
    }

    savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM , trackInfoAlbum);
    savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
    savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
  }
  
  
  
    /**
     * Binds both services and registers the three receivers, each step guarded so a second onStart
     * without onStop adds nothing.
     */
    @Override
    protected void onStart()
    {
        super.onStart();


        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);


        // bindRequested stops a second bind while the first is still connecting; onStop resets
        // both flags.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

        final Intent  serviceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);

            // The START intent always asks for player type 0.
            serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound with a plain intent and tracked by cacheBound.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }




        if (audioServiceReceiver == null)
        {
        IntentFilter  intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");

            // CATEGORY_DEFAULT is added to each filter; it matters only for broadcasts that carry
            // categories.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }



        if (ringtoneReceiver == null)
        {
        IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
        IntentFilter actionFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.broadcast.PLAYLIST_LOADED");

            actionFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, actionFilter);
            }
        }

        // Brings controls in line with the player, which may not be bound yet; onServiceConnected
        // calls it again.
        updatePlayerUi();

    }



    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && ! Audio442250_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            // bindRequested resets with serviceBound so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // These views are found again by setTrackTitle and updatePlayerUi.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // onServiceConnected starts the blink again when playback is still paused.
        stopBlinking();
    }



    /**
     * A darkMutedColor of -1 means no swatch color and the control bar keeps its background; the
     * text color goes to applyToolbarColors either way, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int darkMutedColor, final int textColor)
    {
        if (darkMutedColor != -1)
        {
            toolbarColor = darkMutedColor;


            LinearLayout linearLayout = (LinearLayout) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.music_controls);

            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }



    @Override
    protected void onUserLeaveHint()
  {
  }


    // A text color of -1 means the color is taken from the toolbar theme
    private void applyToolbarColors(int textColor)
    {
        // When the toolbar theme attribute is missing, activeColor keeps its previous value.
        if (textColor == -1)
        {
        int themeId = ThemeUtils.getAttrResourceId(this, com.jalvomex.nadadering.mobilelegends.R.attr.toolbar_theme);

            if (themeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = textColor;
            }
        }
        else
        {
            activeColor = textColor;
        }

int themeId;
        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color, derived from activeColor, when the theme exists.
        inactiveColor = activeColor;
        themeId = ThemeUtils.getAttrResourceId(this, com.jalvomex.nadadering.mobilelegends.R.attr.toolbar_theme);

        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }


        // Play, pause, previous and next icons and the title and time texts take the active color;
        // the shuffle and repeat indicators start inactive and are recolored by updateShuffleIcon
        // and updateRepeatIcon.
        ImageView view = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.play);

        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        view = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.pause);

        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        TextView textView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }


        view = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.prev);

        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.next);

        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        view = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_shuffle);

        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        }

        view = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_repeat);

        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }



        textView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }


  
  private static String getAnalyticsEventName()
  {
    // Gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  
  
  private boolean canWriteSettings()
  {
    // Below Android M, WRITE_SETTINGS needs no runtime grant and Settings.System.canWrite does not
    // exist, so the answer is true.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
    {
      return true;
    }

    return Settings.System.canWrite(this);
  }
  
  
    /**
     * Remembers the sound type and track, then asks the user to open the system write-settings
     * screen for this package. OK opens it with REQUEST_WRITE_SETTINGS so onActivityResult can
     * resume; Cancel, any other button or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i)
                            {
                                switch (i)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;

                                        break;
                                    }

                                    default:
                                    {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;

                                        break;
                                    }
                                }
                            }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                          });
    }
  
  
  
    /**
     * Asks the playlist manager to load the saved list file, passing the maximum age in
     * milliseconds; PlaylistManagerReceiver handles the answer.
     */
    private void loadPlaylist(final long MaxAgeMillis)
    {

        final Intent i = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.action.LOAD", null, Audio442250.this, Audio442250_PlaylistManager.class);

        i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442250_playlist.json");
        i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", MaxAgeMillis);

        startService(i);
    }

  
  
    private boolean hasTelephony()
    {final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }



    /**
     * Publishes a list built from the folder path and the saved modes as the manager's current
     * playlist, then asks the manager to expand it from the track resource arrays and save it
     * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist()
    {

        final Intent i = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442250_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio442250/playlist_867437_245788_442250";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // This local list shadows the field; the field changes only when the expanded list comes
        // back.
        Playlist playlist = builder.build();

        Audio442250_PlaylistManager.setCurrentPlaylist(playlist);

        i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442250_track_files);
        i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442250_track_titles);
        i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442250_track_descriptions);
        i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442250_track_types);
        i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442250_playlist.json");
        i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        startRefreshAnimation();
    }




    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync()
    {
        // Each call makes a new task; cacheTask keeps the newest, which onStop cancels.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Attaches the current list to the rows, creating the adapter the first time and swapping its
     * list afterwards, then starts a cache pass, scrolls to the saved row and runs a pending
     * autoplay.
     */
    private void refreshPlaylistAdapter()
    {
    int index = 0;

        if ((recyclerView == null))
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Audio442250.this, this, this, playlist, R.layout.audio_list_row_audio442250));
        }
        else
        {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null)
        {
            // The row saved by savePlaylistState, or 0 when none is stored.
            index = settings.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }



        // Autoplay needs both the list and the player; without them the request waits for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

                // Example: AutoPlayTrack 3 while the player is paused on this list is dropped;
                // while the player is stopped, or paused on another list, track 3 plays.
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch))
                {
                    playTrackAt(autoPlayTrack);
                }
                // The request is consumed whether or not it played.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }




    /**
     * Starts an animation for the refresh/prefetch progress button
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view starts the animation, and the flag is
            // cleared since nothing is left pending.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshAnimating = false;
        }
        else
        {
            // The menu item is not available yet; start once it is
            refreshAnimating = true;
        }
    }



    /**
     * Stops an animation for the refresh progress button
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even when the item is missing, which drops any pending start.
        refreshAnimating = false;
    }


  
  /**
   * Formats one item for sharing and wraps it in the listening_to text. With a title, non-empty
   * artist, album and year follow in parentheses, comma separated, and a web URI is appended after
   * a space; without a title the URI alone is used, and with neither an empty string is wrapped.
   * Example: title "Intro", artist "Band", album "Demo" give "Intro (Band, Demo)".
   */
  private String getNowPlayingText(AudioItem item)
  {
  String  result = "";

    if (item != null)
    {
    String  title = item.title;

      if ((title != null) && (title.length() > 0))
      {final String  artist = item.artist;
       final String  album = item.album;
       final String  year = item.year;
       final boolean haveArtist = ((artist != null) && (artist.length() > 0));
       final boolean haveAlbum = ((album  != null) && (album.length()  > 0));
       final boolean haveYear = ((year  != null) && (year.length()  > 0));

        if (haveArtist || haveAlbum || haveYear)
        {
          title += " (";

          if (haveArtist)
          {
            title += artist;

            if (haveAlbum)
            {
              title += ", " + album;
            }

            if (haveYear)
            {
              title += ", " + year;
            }
          }
          else if (haveAlbum)
          {
            title += album;

            if (haveYear)
            {
              title += ", " + year;
            }
          }
          else if (haveYear)
          {
            title += year;
          }

          title += ")";
        }

        if (item.hasWebUri())
        {
          if (title.length() > 0)
          {
            title += " ";
          }

          title += item.uri;
        }

        result = title;
      }
      else if ((item.uri != null) && (item.uri.length() > 0))
      {
        result = item.uri;
      }
    }

    result = getString(com.jalvomex.nadadering.mobilelegends.R.string.listening_to, result);

    return result;
  }



    /**
     * Stores the type and track, then makes sure external storage may be written. Without the
     * permission it either explains first or asks directly, using the type as request code so
     * onRequestPermissionsResult can finish; with it, the sound is set now and the pending request
     * cleared.
     */
    private void setTypeWithPermission(final int type, final int position)
    {
        permissionRequestCode = type;
        permissionTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    showConfirmDialog(getString(R.string.file_save_permission_request),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i)
                                              {
                                                switch (i)
                                                {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                    {
                                                        // permissionRequestCode still equals the type stored
                                                        // above unless it was cleared meanwhile.
                                                        ActivityCompat.requestPermissions(Audio442250.this,
                                                                                          new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                          permissionRequestCode);
                                                        break;
                                                    }

                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                    {
                                                        permissionRequestCode = -1;
                                                        permissionTrackIndex = -1;

                                                        break;
                                                    }

                                                    default:
                                                    {
                                                        permissionRequestCode = -1;
                                                        permissionTrackIndex = -1;

                                                        break;
                                                    }
                                                }
                                            }
                                        },
                                        new DialogInterface.OnCancelListener()
                                        {
                                          @Override
                                          public void onCancel(final DialogInterface dialogInterface)
                                          {
                                            permissionRequestCode = -1;
                                            permissionTrackIndex = -1;
                                          }
                                        });


                }
                else
                {
                    ActivityCompat.requestPermissions(Audio442250.this,
                                                      new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      type);
                }
            }
            else
            {
                // The three permission constants select ringtone, notification and alarm; any
                // other value does nothing.
                switch (type)
                {
                    case RINGTONE_WRITE_SETTINGS_PERMISSION:
                    {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }

                    case NOTIFICATION_SOUND_WRITE_SETTINGS_PERMISSION:
                    {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    }

                    case ALARM_SOUND_WRITE_SETTINGS_PERMISSION:
                    {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                permissionRequestCode = -1;
                permissionTrackIndex = -1;
        }
    }



    /**
     * Checks for mounted external storage, a valid row and a non-live track, and telephony for
     * ringtones, then starts SetRingtoneService with the item, the list folder and the sound type.
     * Each failed check shows a toast instead.
     */
    private void setAsSound(final int position, final int type)
    {
        // check the external storage status
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
            AudioItem current = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

              if (current != null)
              {
                  if (current.type.isLive())
                  {
                      // Live streams cannot be set; the toast names the sound type.
                      Toast.makeText(this, getString(com.jalvomex.nadadering.mobilelegends.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                  }
                  else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
                  {
                      Intent  intent = new Intent(Audio442250.this, SetRingtoneService.class);

                      intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", current);
                      intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                      intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);

                      startService(intent);
                  }
                  else
                  {
                      Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
              }
              else
              {
                  Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
                Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(com.jalvomex.nadadering.mobilelegends.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
  
  
  
    /**
     * Names the sound type for toasts; any type but the three RingtoneManager values throws, and
     * setAsSound is reached only with those three here.
     */
    private String getSoundTypeName(final int type)
    {
    String  name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(com.jalvomex.nadadering.mobilelegends.R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(com.jalvomex.nadadering.mobilelegends.R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(com.jalvomex.nadadering.mobilelegends.R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }


    /**
     * Reads the shuffle mode saved under PLAYLIST_MODE, with SEQUENTIAL when nothing is stored;
     * valueOf throws if the stored name is not a ShuffleMode. The fallback to the list, then the
     * player, then SEQUENTIAL applies only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    Playlist.ShuffleMode  mode = null;
    SharedPreferences    prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE,
                                                                Playlist.ShuffleMode.SEQUENTIAL.name()));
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
        // Modes are kept in this named preferences file; the scroll row uses the activity's own
        // getPreferences file instead.
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
    }
  
    
    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, with OFF as default and last fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    Playlist.RepeatMode  mode = null;
    SharedPreferences    prefs = getPrefs();

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE,
                                                               Playlist.RepeatMode.OFF.name()));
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
     * Stores the first fully visible row, or 0 when none is, together with the list's player state
     * name and current index, in the activity's private preferences. Nothing is saved before
     * layoutManager exists; commit writes synchronously.
     */
    private void savePlaylistState()
    {
    int  topIndex;

        if (layoutManager != null)
        {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1)
            {
                topIndex = 0;
            }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null)
            {
            SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt(PREFS_LIST_INDEX, topIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    
    
    /**
     * OK and Cancel share one listener, which tells them apart by the button value.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {

       new android.support.v7.app.AlertDialog.Builder(this).
           setMessage(msg).
           setPositiveButton(android.R.string.ok, listener).
           setNegativeButton(android.R.string.cancel, listener).
           setOnCancelListener(cancelListener).
           create().show();
    }
  
  
  
  private boolean isPlaylistActive()
  {
    // True only when the player is bound, a list exists and isSameAs reports the player's list as
    // this one; most controls act on the player only then.
    return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
  }


    /**
     * A true argument shows pause and hides play, but only while the player works on this list;
     * otherwise play is shown. Example: another list playing and the argument true, play stays
     * visible.
     */
    private void updatePlayPauseButtons(final boolean isPlayingOrPaused)
    {
    boolean  paused;

        paused = isPlayingOrPaused && isPlaylistActive();

            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.play);
            }

            if (playButton != null)
            {
                if (paused)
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
                pauseButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.pause);
            }

            if (pauseButton != null)
            {
                if (paused)
                {
                    pauseButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    pauseButton.setVisibility(View.GONE);
                }
            }
    }



  private void setTrackTitle(String text)
  {
    // statusText keeps the text even when the view is missing, so it can be saved and compared
    // with the no-track placeholder.
    statusText = text;

    if (titleView == null)
    {
      titleView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.track_title);
    }

    if (titleView != null)
    {
      titleView.setText(text);
    }
  }



  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.time_total);
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }



  private void setCurrentTimeText(String text)
  {
    // The current-time view is also the one the blink timer hides and shows.
    if (blinkView == null)
    {
      blinkView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.time_current);
    }

    if (blinkView != null)
    {
      blinkView.setText(text);
    }
  }



  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {

      // One Toast is reused, so a new message replaces the previous one's text.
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



  private void savePlaylistToFile()
  {

    final Intent i = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.action.SAVE", null, this, Audio442250_PlaylistManager.class);

    i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442250_playlist.json");

    // The manager saves its static current playlist, so it is set to this list before the SAVE
    // request.
    Audio442250_PlaylistManager.setCurrentPlaylist(playlist);

    startService(i);
  }



  // Hands the new playlist to the audio service, keeping the track that is currently playing selected
  private void syncServicePlaylist(final Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
    Playlist audioPlaylist = audioService.getPlaylist();

      if (audioPlaylist != null)
      {
        Playlist.prepare();

        // When matches reports the player's list as different from this activity's playlist, the
        // player's list must at least match the new one. Otherwise the player is left untouched.
        if (! audioPlaylist.matches(playlist))
        {
          if (! audioPlaylist.isSameAs(newPlaylist))
          {
            return;
          }

        // Starts from the player's own index; if that is -1 or points at an item other than the
        // player's current one, the playing item is searched in the new list, first as an item,
        // then by URI. Example: the player plays b.mp3 at index 4 and the new list holds it at 2,
        // so the new list's index becomes 2.
        int    newIndex = audioPlaylist.getCurrentIndex();

          if ((newIndex == -1) ||
                  ! AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem()))
          {
          AudioItem playingItem = audioService.getCurrentItem();

            if (playingItem != null)
            {
              newIndex = newPlaylist.indexOf(playingItem);

              if (newIndex == -1)
              {
                newIndex = newPlaylist.indexOfUri(playingItem.uri);
              }
            }
            else
            {
              newIndex = -1;
            }
          }

          // An index not found leaves the new list's own index.
          if (newPlaylist.isValidIndex(newIndex))
          {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }

        // The player's state is copied into the list so savePlaylistState can store it.
        newPlaylist.playerState = audioService.getState();
      }

      // Reached when the player had no list or the checks above passed; startIndex resets with
      // each hand-over.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }



  /**
   * OFF shows the plain icon in the inactive color; ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the active color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
      ImageView view = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_repeat);

      if (view != null)
      {
        switch (mode)
        {
            case OFF:
            {
                view.setImageDrawable(getResources().getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK:
            {
                view.setImageDrawable(getResources().getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS:
            {
                view.setImageDrawable(getResources().getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(Audio442250.this, com.jalvomex.nadadering.mobilelegends.R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default:
            {
                view.setImageDrawable(getResources().getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
      }
  }




    /**
     * Applies a repeat mode to the player, the local list, the icon and the saved preference; a
     * null or empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }
  

  
  /**
   * SHUFFLE keeps the current drawable and only recolors it; SEQUENTIAL and other values restore
   * the shuffle icon in the inactive color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
      ImageButton view = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_shuffle);

      if (view != null)
      {
          switch (mode)
          {
              case SEQUENTIAL:
              {
                  view.setImageDrawable(getResources().getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_shuffle_black_24dp));
                  view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                  break;
              }

              case SHUFFLE:
              {
                  view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                  break;
              }

              default:
              {
                  view.setImageDrawable(getResources().getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_shuffle_black_24dp));
                  view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                  break;
              }
          }
      }
  }
  
  


  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {

    if (playlist != null)
    {
      playlist.shuffleMode = mode;

      // Switching to shuffle reorders the local list at once; switching back does not reorder it
      // here.
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

  Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

    if (audioPlaylist != null)
    {
      audioPlaylist.shuffleMode = mode;

      // The player's list is shuffled separately only when hasSameOrder does not report it as the local
      // playlist, which was just shuffled above.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
          ((playlist == null) || !audioPlaylist.hasSameOrder(playlist)))
      {
        audioPlaylist.shuffle();
      }
    }

    updateShuffleIcon(mode);


    SharedPreferences settings = getPrefs();

    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null)
      {
        // The saved name is read back by getShuffleMode.
        editor.putString(PREFS_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }


    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      showToast(toastMessage);
    }
  }
  
  
  
  
  void stopBlinking()
  {
    // Stopping also forces the time visible so a blink never leaves it hidden; nothing happens
    // before blinkView has been looked up.
    if ((blinker != null) && (blinkView != null))
    {
      blinker.stop();
      blinkView.setVisibility(View.VISIBLE);
    }
  }



  /**
   * Selects the row, then, when the adapter has an item there and the player is bound, hands this
   * list to the player with autoplay off and sends PLAY with the row index.
   */
  private void playTrackAt(final int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }

PlaylistAdapter     adapter = (PlaylistAdapter) recyclerView.getAdapter();
final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

    if ((audioItem != null) && (audioService != null))
    {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

final Intent i = new Intent(audioService.getPlayAction(), null, Audio442250.this, audioService.getClass());

        i.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);

        startService(i);

        // Dropping titleView makes updatePlayerUi take the title from the player again.
        titleView = null;

        // If the player is not bound, it is bound with the play intent and onServiceConnected then
        // updates the controls.
        if (! serviceBound)
        {
            bindRequested = true;

            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlayerUi();
        }
    }
  }
  
  
  
  /**
   * seekBar is looked up on every call and nothing changes without it. For the active list it
   * shows duration, position and title and schedules progress updates; otherwise it resets the
   * controls to the no-track state and redraws the rows.
   */
  private void updatePlayerUi()
  {
    seekBar = (SeekBar) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.seekbar);

    if (seekBar == null)
    {
      return;
    }

    if ((audioService != null) && isPlaylistActive())
    {
      seekBar.setEnabled(true);

      if (audioService.isPrepared())
      {
        seekBar.setMax(audioService.getDuration());

        // The title is replaced only while it is unset or shows the placeholder, so a message set
        // by the receiver stays.
        if ((titleView == null)  ||
            (statusText == null) ||
            statusText.equals(this.getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track)))
        {
          setTrackTitle(audioService.getNowPlayingText());
        }


        int position = audioService.getCurrentPosition();

        // -1 from the player shows the start position and "0:00".
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int duration = audioService.getDuration();

        if (duration != -1)
        {
          setTotalTimeText(TimeFormatter.format(duration));
        }
        else
        {
          setTotalTimeText("0:00");
        }

        if (audioService.isPlaying())
        {
          // progressRunnable posts itself again every 1000 ms while the player is playing.
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
      else
      {
        seekBar.setProgress(0);
      }


      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only drags by the user seek, and only on this list; the time text follows the thumb
          // either way.
          if (fromUser && (audioService != null))
          {
            if (isPlaylistActive())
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

      // Playing shows pause; any other state shows play.
      updatePlayPauseButtons(audioService.isPlaying());
    }
    else
    {
      seekBar.setEnabled(false);

      int position = 0;

      seekBar.setProgress(position);

      updatePlayPauseButtons(false);

      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track));

      stopBlinking();

    RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }



  /**
   * True when the string differs from lastBadHtml, false for null. Example: lastBadHtml null and a
   * URI given, true.
   */
  private boolean hasNewMetadata(String htmlText)
  {
  boolean  result = false;

    if (htmlText != null)
    {
      result = (! htmlText.equals(lastBadHtml));
    }

    return result;
  }



  /**
   * Forgets the finished lookup, then on the main thread removes the progress dialog, fills the
   * trackInfo fields and shows the info dialog. With metadata, the song title follows the item
   * title after a blank line and the stream section lists status, listeners, peak, maximum and
   * bitrate; artist, album and year are blanked so their sections stay hidden.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    pendingTask = null;
    pendingItem = null;

    if (handler != null)
    {
      handler.post(
      new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(GETTING_TRACK_INFO_DIALOG);

        String  metadataText = "";
        String  lineSeparator = System.getProperty("line.separator");

          // Compared by identity with the shared empty metadata; only other objects are shown.
          if ((metadata != null) && (metadata != TrackMetadata.empty()))
          {
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + metadata.getSongTitle()) : item.title;

            // A non-zero status reads as online, zero as offline.
            metadataText =  getString(((metadata.status != 0) ? com.jalvomex.nadadering.mobilelegends.R.string.metadata_status_online : com.jalvomex.nadadering.mobilelegends.R.string.metadata_status_offline)) + lineSeparator +
                            getString(com.jalvomex.nadadering.mobilelegends.R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
                            getString(com.jalvomex.nadadering.mobilelegends.R.string.metadata_peak_listeners,    Integer.valueOf(metadata.peakListeners)) + lineSeparator +
                            getString(com.jalvomex.nadadering.mobilelegends.R.string.metadata_max_listeners,     Integer.valueOf(metadata.maxListeners)) + lineSeparator +
                            getString(com.jalvomex.nadadering.mobilelegends.R.string.metadata_bitrate,           Integer.valueOf(metadata.bitrate));
          }
          else
          {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = metadataText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          infoScrollY = 0;

          showingTrackInfo = true;

          showDialog(AUDIO_INFO_DIALOG);

          hasNewMetadata(item.uri);
        }
      });
    }
  }



  /**
   * Set in onServiceConnected and cleared in onDestroy; most uses check it for null first.
   */
  private AudioService  audioService;
  private boolean       serviceBound        = false;
  /**
   * True from a bind request until onStop, so onStart does not bind twice.
   */
  private boolean       bindRequested       = false;


  /**
   * Defines callbacks for service binding, passed to bindService()
   *
   * Once we have a reference to the service, we set our flag (serviceBound), and then
   * update the UI
   */
  private ServiceConnection  playbackConnection = new ServiceConnection()
                                                  {
                                                    @Override
                                                    public void onServiceConnected(ComponentName name, IBinder service)
                                                    {
                                                      // The binder is a ServiceBinder holding the service
                                                      // in serviceReference.
                                                      ServiceBinder binder = (ServiceBinder) service;

                                                      //get service
                                                      audioService = (AudioService) binder.serviceReference.get();
                                                      serviceBound = true;

                                                      updatePlayerUi();

                                                      // Restarts the blink when the bound player is paused
                                                      // on this list.
                                                      if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                                                      {
                                                          if (blinker != null)
                                                          {
                                                              blinker.start();
                                                          }
                                                      }


                                                      // A player without tracks receives this list with
                                                      // autoplay off. When the player already holds the
                                                      // same list, the activity adopts the player's
                                                      // instance and gives it to the adapter, so both
                                                      // share one selection and state.
                                                      if ((Audio442250.this.playlist != null) && (audioService != null))
                                                      {
                                                          Playlist audioPlaylist = audioService.getPlaylist();

                                                              if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
                                                              {
                                                                  audioService.setPlaylist(Audio442250.this.playlist);
                                                                  audioService.startIndex = 0;
                                                                  audioService.setAutoPlay(false);
                                                              }
                                                              else if (Audio442250.this.playlist.isSameAs(audioPlaylist))
                                                              {
                                                                  Audio442250.this.playlist = audioPlaylist;
                                                                  audioService.startIndex = 0;
                                                                  audioService.setAutoPlay(false);

                                                              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                                                                  if (adapter != null)
                                                                  {
                                                                      adapter.setPlaylist(audioPlaylist);
                                                                  }
                                                              }


                                                          if (autoPlayTrack >= 0)
                                                          {
                                                              // As in refreshPlaylistAdapter, autoplay
                                                              // never interrupts playback of this list.
                                                              boolean playlistsMatch = Audio442250.this.playlist.isSameAs(audioService.getPlaylist());

                                                              if (audioService.isStopped() || (audioService.isPaused() && ! playlistsMatch))
                                                              {
                                                                  playTrackAt(autoPlayTrack);
                                                              }

                                                              autoPlayTrack = -1;
                                                              autoPlayPending = false;
                                                          }
                                                          else if (autoPlayPending)
                                                          {
                                                              // autoPlayPending plays the first row.
                                                              playTrackAt(0);

                                                              autoPlayPending = false;
                                                          }
                                                      }

                                                      updateShuffleIcon(getShuffleMode());
                                                      updateRepeatIcon(getRepeatMode());
                                                    }


                                                    @Override
                                                    public void onServiceDisconnected(ComponentName name)
                                                    {
                                                      // Only the flag is cleared; the last service
                                                      // reference stays until onDestroy.
                                                      serviceBound = false;
                                                    }
                                                  };

  /**
   * Set once the cache service connects; CacheSyncTask does nothing while it is null, and several
   * menu actions send intents instead.
   */
  private AudioCacheService  audioCacheService = null;
  private CacheBinding       pendingLoader = null;
  private boolean            cacheBound = false;

  /**
   * Defines callbacks for binding the audio cache service, passed to bindService()
   */
  private ServiceConnection  cacheConnection = new ServiceConnection()
                                                  {
                                                    @Override
                                                    public void onServiceConnected(ComponentName name, IBinder service)
                                                    {
                                                      ServiceBinder binder = (ServiceBinder) service;

                                                      //get service
                                                      audioCacheService = (AudioCacheService) binder.serviceReference.get();
                                                      cacheBound = true;
                                                      // The general cache file is opened first and this
                                                      // screen's own file merged into it; a cache pass
                                                      // then runs with the service available.
                                                      audioCacheService.useCache("audio_cache.dat");
                                                      audioCacheService.mergeCache("Audio442250_cache.dat");
                                                      startCacheSync();
                                                    }


                                                    @Override
                                                    public void onServiceDisconnected(ComponentName name)
                                                    {
                                                      cacheBound = false;
                                                      pendingLoader = null;
                                                    }
                                                  };
  
  
  
  /**
   * Last title text shown, saved across recreation.
   */
  private String      statusText;
  private TextView    titleView;
  private TextView    totalTimeView;
  private SeekBar     seekBar;
  private TextView    blinkView;
  /**
   * Play and pause share one spot and are swapped by visibility in updatePlayPauseButtons.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Non-null from registration in onStart until onStop.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver    audioServiceReceiver;
  private SetRingtoneReceiver     ringtoneReceiver;

  private LocalBroadcastManager   localBroadcastManager;

  private CacheSyncTask           cacheTask;



  /**
   * Decides between a manager-built and a resource-built list; saved across recreation.
   */
  private boolean  playlistExpandable;
  private boolean  autoPlayPending;


  /**
   * Null until the menu is built, or when the refresh item was removed.
   */
  private MenuItem     refreshMenuItem;
  private boolean      needRefreshAction;
  /**
   * True when an animation was asked for before the refresh item existed.
   */
  private boolean      refreshAnimating;
  /**
   * True while the info dialog should show; saved, and it forces an immediate reload in onCreate.
   */
  boolean      showingTrackInfo;
  private boolean      retainingInstance;


  protected   RecyclerView recyclerView;
  protected   LinearLayoutManager layoutManager;

  private     View infoDialogView;
  /**
   * Vertical scroll of the info dialog, saved and reapplied.
   */
  int         infoScrollY;
  String      trackInfoTitle;
  String      trackInfoAlbum;
  String      trackInfoArtist;
  String      trackInfoYear;
  String      trackInfoShoutcast;
  String      trackInfoDescription;
  /**
   * Item whose info lookup is running or about to start.
   */
  AudioItem   pendingItem;
  /**
   * Running lookup, cancelled from the progress dialog or onDestroy.
   */
  TrackInfoTask pendingTask;
  /**
   * Compared with item URIs by hasNewMetadata; volatile makes writes from other threads visible.
   */
  volatile String  lastBadHtml;


  /**
   * -1 for none. With permissionTrackIndex it carries one pending sound request across the
   * permission dialogs and system screens.
   */
  private int     permissionRequestCode = -1;
  private int     permissionTrackIndex = -1;
  /**
   * -1 until onCreate looks up the label.
   */
  int             labelResId = -1;
  private int     toolbarColor;
  private Playlist playlist;
  /**
   * Replaced by applyToolbarColors once theme or swatch colors are known.
   */
  private int     activeColor = -536870913;
  private int     inactiveColor = -536870913;
  private Toast   toast = null;
  /**
   * Overwritten in onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;


  /**
   * Control which long-press entries and options items appear.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareIconEnabled = true;


  private boolean         blinkState = false;
  /**
   * Each tick flips the current-time view between visible and invisible.
   */
  private BlinkTimer      blinker = new BlinkTimer(new Runnable()
                                                   {
                                                      @Override
                                                      public void run()
                                                      {
                                                        if (blinkView != null)
                                                        {
                                                          blinkView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
                                                          blinkState = ! blinkState;
                                                        }
                                                      }
                                                   });
  /**
   * Created with the activity, so posted runnables run on the main thread.
   */
  private final Handler   handler = new Handler();
  /**
   * Updates seek bar and time text from the player and posts itself again after 1000 ms while
   * playing; it ends when the player is gone or the seek bar is null.
   */
  private Runnable progressRunnable  = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null)
      {
        return;
      }

      if (seekBar != null)
      {
        int position = audioService.getCurrentPosition();

        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };


  int         displayRotation = -1;
  /**
   * -1 for none; set from the AutoPlayTrack extra.
   */
  private int autoPlayTrack = -1;

  /**
   * Key of the saved scroll row in the activity's preferences.
   */
  private final static String PREFS_LIST_INDEX = "listIndex";

  private final static String SAVED_LAST_BAD7_HTML = "LastBad7Html";

  /**
   * Ids for showDialog, onCreateDialog and onPrepareDialog.
   */
  private final static int AUDIO_INFO_DIALOG             = 2;
  private final static int GETTING_TRACK_INFO_DIALOG     = 3;

  /**
   * Keys in the getPrefs file.
   */
  private final static String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
  private final static String PREFS_REPEAT_MODE = "REPEAT_MODE";

  private final static String SAVED_STATUS_TEXT = "StatusText";

  /**
   * Request code for the system write-settings screen.
   */
  private final static int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Also used as runtime permission request codes and mapped to RingtoneManager types in
   * setTypeWithPermission and onRequestPermissionsResult.
   */
  private final static int RINGTONE_WRITE_SETTINGS_PERMISSION = 1;

  private final static int SHARE_GROUP = 4;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean           defaultFlag = true;
  private final static int NOTIFICATION_SOUND_WRITE_SETTINGS_PERMISSION = 2;
  private final static int ALARM_SOUND_WRITE_SETTINGS_PERMISSION = 3;
  /**
   * Context menu group ids matched in onContextItemSelected.
   */
  private final static int DOWNLOAD_GROUP = 11;
  private final static int DOWNLOAD_TO_LOCAL_GROUP = 12;
  private final static int CANCEL_GROUP = 13;
  private final static int PLAY_GROUP = 14;
  private final static int RESUME_GROUP = 15;
  private final static int PAUSE_GROUP = 16;
  private final static int STOP_GROUP = 17;
  private final static int PIN_GROUP = 18;
  private final static int UNPIN_GROUP = 19;
  /**
   * Bundle keys written in onSaveInstanceState and read in onCreate.
   */
  private final static String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private final static String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private final static String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private final static String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private final static String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
  private final static String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private final static String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private final static String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
  private final static String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private final static String SAVED_PENDING_ITEM = "GettingTrackInfo";
  private final static String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private final static String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";

  /**
   * Groups added by onCreateContextMenu, one per action.
   */
  private final static int AUDIO_INFO_GROUP = 6;
  private final static int RINGTONE_GROUP = 1;
  private final static int NOTIFICATION_SOUND_GROUP = 2;
  private final static int ALARM_SOUND_GROUP = 3;

}
