/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * drives playback through a bound AudioService, and keeps per-track download state in a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop unbinds and unregisters them again; between those calls, service broadcasts update
 * the seek bar, times, title and buttons, but only while the service holds this activity's
 * playlist. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio442486_PlaylistManager, whose broadcasts replace the playlist field
 * and pass it on to the service. A per-track context menu can set a track as a ringtone,
 * notification or alarm sound after any permissions it needs, share it, show its info in a dialog,
 * or run cache actions. Shuffle and repeat modes are kept in a named preferences file, and the
 * list's scroll position in the activity's own preferences.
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

public class Audio442486 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
   /**
    * String resource handed to ColorUtils.getLabel when the share text has no track label of its
    * own; onCreate fills it in while it still holds -1.
    */
   int labelResId = -1;
   /**
    * A pending sound request (1 ringtone, 2 notification, 3 alarm) and the track position it is
    * for, kept while the user goes through the write-settings screen or the storage permission
    * prompt. A value of -1 in either field means no request is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * Tint for the playback buttons, the title, the times and the active shuffle and repeat
    * indicators. applyToolbarColors replaces it with a colour from the toolbar theme or the
    * palette swatch; secondaryColor tints the inactive indicators.
    */
   private int primaryColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;
   /**
    * Background colour from the last palette swatch, applied to the music_controls strip.
    */
   private int toolbarColor;

   /**
    * One checker shared by every instance of this activity; isParentReachable asks it with the key
    * "material".
    */
   private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;
   /**
    * Set when the track arrays can be expanded by the playlist manager. In that case the playlist
    * arrives through the manager's broadcasts and is saved on stop; otherwise onCreate builds it
    * directly from resources.
    */
   private boolean playlistExpandable;
   /**
    * Asks for track 0 to start once both the service and the playlist are ready. onCreate clears
    * it, and onServiceConnected and refreshAdapter clear it once they have acted on it.
    */
   private boolean autoPlayPending;
   /**
    * needRefresh keeps the refresh item in the options menu and is set only for expandable
    * playlists. refreshInProgress records that the refresh animation was asked for before the menu
    * item existed, so that onCreateOptionsMenu can start it later.
    */
   private boolean needRefresh;
   private boolean refreshInProgress;
   private boolean retainingConfig;
   private MenuItem refreshMenuItem;
   /**
    * The list the adapter shows. Once the service connects, this can be the very instance the
    * service holds, so a change of current index or player state shows up on both sides.
    */
   private Playlist playlist;
   /**
    * serviceBound is true from the connection until onStop or a disconnect. bindRequested stays
    * true from the bind call until onStop unbinds, so onStart and playTrack do not bind a second
    * time while a connection is still pending.
    */
   private boolean serviceBound;
   private boolean bindRequested;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * Cache actions call the bound service while audioCacheService is set; otherwise they start
    * AudioCacheService with an intent.
    */
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private CacheBinding cacheConnectionState;

   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;

   private Toast toast = null;

   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean showShareAction = true;
   /**
    * The visibility that the next blink tick gives the current-time view; it is flipped on each
    * tick.
    */
   private boolean statusBlinkOn = false;

   private PlayerType playerType = PlayerType.STREAM;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Created while the activity is constructed, so runnables posted to it run on the main thread;
    * track-info results are delivered through it.
    */
   private final Handler handler = new Handler();

   /**
    * The text last passed to setTrackTitle. It is kept even when no title view exists and is saved
    * across recreation. It is compared with the no_track string to decide whether a title may be
    * overwritten or blanked.
    */
   private String statusText;

   /**
    * The most recent CacheSyncTask, which onStop cancels. Each call to startCacheSync replaces
    * this reference with a new task.
    */
   private CacheSyncTask syncTask;

   /**
    * displayRotation records the display rotation at creation. autoPlayTrack is the track position
    * from the launch intent's AutoPlayTrack extra; it is -1 for none and is read only on a fresh
    * launch.
    */
   private int displayRotation = -1;
   private int autoPlayTrack = -1;

   /**
    * The analytics title and type come from the activity title resource and the fixed string
    * "Audio".
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio442486_activity_title);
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
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return helper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Applies playback broadcasts from AudioService to the controls. Every broadcast is dropped
    * unless the service currently holds this activity's playlist, so playback started from another
    * playlist never changes these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingPlaylist())
         {
            return;
         }

         // The STATE extra must name a PlaybackState constant. Enum.valueOf throws for any other
         // string, and also throws when the extra is missing.
         if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
            intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

            switch (AudioService.PlaybackState.valueOf(state))
            {
               // refreshPlayerState reads the duration and position again and restarts the
               // once-a-second progress updates.
               case Playing:
                  refreshPlayerState();
                  updatePlayPauseButtons(true);
                  stopStatusBlink();
                  break;

               // While paused, the current time blinks; the next Playing, Stopped or Preparing
               // broadcast stops the blink.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (statusBlinker != null)
                  {
                     statusBlinker.start();
                  }
                  break;

               case Stopped:
                  // onStop may have dropped the cached seek bar, so it is looked up again before
                  // it is reset.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");

                  updatePlayPauseButtons(false);
                  stopStatusBlink();

                  // A title that already reads no_track is kept; any other title is blanked.
                  if (statusText != null)
                  {
                     if (!statusText.equals(getString(R.string.no_track)))
                     {
                        setTrackTitle("");
                     }
                  }

                  break;

               // Shows the new track's text and the pause button right away, before the player is
               // ready, and rewinds the bar and the time to zero.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);
                  stopStatusBlink();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");

                  break;
            }

            // After any state change, every row is redrawn and a cache sync starts, so the rows
            // and the cache states follow the new playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
            startCacheSync();
         }
         else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
         {
            // Positions are applied only while a seek bar is cached. The value uses the same units
            // as the bar's maximum, which refreshPlayerState takes from getDuration.
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);

               seekBar.setProgress(seekPosition);

               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");

            // An empty or missing text becomes no_track. While the service is stopped and the
            // current title is something other than no_track, the incoming text is dropped and the
            // title is blanked instead.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null)
            {
               if (!statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }

            setTrackTitle(nowPlayingText);
         }
         else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action))
         {
            // nothing to do here
         }
         else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
         {
            // An error replaces the title with its message; if the message is missing, the title
            // stays as it is.
            String message = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");

            if (message != null)
            {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Registered in onStart for the ringtone service's result and error broadcasts; neither branch
    * takes any action.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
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
    * Takes results from Audio442486_PlaylistManager. The loaded playlist is read from the
    * manager's static getCurrentPlaylist, not from the intent.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Worked out before the field is replaced: the explicit setPlaylist below runs only if
            // the service had no playlist or held the old one. The shuffle and repeat modes come
            // from preferences, so a loaded copy cannot override the modes the user chose.
            boolean setPlaylistOnService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio442486_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;

               // The order matters. syncServicePlaylist first carries the service's current track
               // and player state into the new list; after that the adapter, the indicators and
               // the saved file all use that list.
               syncServicePlaylist(playlist);
               refreshAdapter();
               refreshIndicators();
               savePlaylist();

               if (setPlaylistOnService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               // Once the service holds the new list, a paused track starts blinking again, as it
               // does in onServiceConnected.
               refreshPlayerState();

               if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (statusBlinker != null)
                  {
                     statusBlinker.start();
                  }
               }
            }
         }
         else if ("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved playlist could be used, so the track arrays are expanded from scratch; the
            // outcome comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
            expandPlaylist();
         }
         else if ("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same handover as PLAYLIST_LOADED, but without savePlaylist, because expandPlaylist
            // asks the manager to save after expanding, and without a player state refresh. The
            // refresh animation stops whether or not a playlist came back.
            boolean setPlaylistOnService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio442486_PlaylistManager.getCurrentPlaylist();

            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;

               syncServicePlaylist(playlist);
               refreshAdapter();
               refreshIndicators();

               if (setPlaylistOnService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            stopRefreshAnimation();
         }
         else if ("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // STATUS must name a PlaylistStatus constant, and a missing extra skips the switch.
            // Only a failed expansion is handled here, by stopping the refresh animation that
            // expandPlaylist started.
            String status = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");

            if (status != null)
            {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

               switch (playlistStatus)
               {
                  case ERROR_SAVING:
                     break;

                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
               }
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
    * Runs once the bind to AudioService completes, whether the bind came from onStart or from
    * playTrack. Autoplay requested in onCreate is carried out here, because playTrack needs a
    * connected service.
    */
   private ServiceConnection playlistServiceConnection = new ServiceConnection()
   {
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
      {
         ServiceBinder binder = (ServiceBinder)iBinder;
         audioService = (AudioService)binder.serviceReference.get();
         serviceBound = true;

         // The controls are refreshed first, so they match whatever the service was already doing
         // before this screen appeared.
         refreshPlayerState();

         if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            if (statusBlinker != null)
            {
               statusBlinker.start();
            }
         }

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // Three cases. A service with no playlist, or an empty one, gets this list without
            // autoplay. A service holding the same list makes this activity adopt the service's
            // instance, so both share one current index. A service holding a different list is
            // left as it is.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(servicePlaylist))
            {
               playlist = servicePlaylist;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

               if (adapter != null)
               {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // A track named by the launch intent wins over autoPlayPending. Both are cleared, so
            // autoplay happens only once per launch. As in refreshAdapter, the track starts only
            // when the service is stopped, or paused on another playlist.
            if (autoPlayTrack >= 0)
            {
               boolean sameSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());

               if (audioService.isStopped() || (audioService.isPaused() && !sameSelectedPlaylist))
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         refreshIndicators();
      }

      // Only the flag is cleared here; the audioService reference stays set until onDestroy.
      public final void onServiceDisconnected(ComponentName componentName)
      {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      // Selects the shared cache file first, then merges this screen's own cache file into it, and
      // then starts a sync so the rows show the merged state.
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
      {
         ServiceBinder binder = (ServiceBinder)iBinder;
         audioCacheService = (AudioCacheService)binder.serviceReference.get();
         cacheBound = true;

         audioCacheService.useCache("audio_cache.dat");
         audioCacheService.mergeCache("Audio442486_cache.dat");
         startCacheSync();
      }

      public final void onServiceDisconnected(ComponentName componentName)
      {
         cacheBound = false;
         cacheConnectionState = null;
      }
   };

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Each tick flips the current-time view between visible and invisible, which makes the time
    * blink while paused. Nothing happens until the view has been found.
    */
   private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
            statusBlinkOn = !statusBlinkOn;
         }
      }
   });

   /**
    * Copies the player position to the bar and the time label once, then schedules itself again
    * 1000 ms later if the service is still playing, so the updates stop on their own after a pause
    * or stop. A position of -1 puts -1 on the bar and shows 0:00.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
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
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Tapping a row plays that track; negative positions are ignored.
    */
   @Override
   public final void onItemClick(int position)
   {
      if (position < 0)
      {
         return;
      }

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the per-track menu. Each item's id is the track position and its group names the
    * action that onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
    * share. Nothing is added for an invalid position, and the info entry needs a non-null item.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem audioItem = playlist.getItem(position);

         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry appears only when hasTelephony reports a phone radio.
         if (ringtoneMenuEnabled && hasTelephony())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmMenuEnabled)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareMenuEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Dispatches on the group id and uses the item id as the track position. Groups 11 to 19 cover
    * playback and cache actions. An item id of -1, or an unknown group, is passed to the
    * superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      boolean result = (itemId != -1);

      if (result)
      {
         int id;

         switch (item.getGroupId())
         {
            // The info itself is fetched when the progress dialog is prepared: onPrepareDialog
            // starts a task for pendingItem.
            case 6:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem != null)
                  {
                     boolean isLiveStream = audioItem.type.isLive();

                     pendingItem = audioItem;

                     showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                  }
               }
               break;

            // On API 23 and later, each sound action first needs the right to change system
            // settings. Without it, the user is sent to the settings screen and the request
            // resumes in onActivityResult.
            case 1:
               if (ringtoneMenuEnabled)
               {
                  id = itemId;

                  if (canWriteSettings())
                  {
                     setTrackAsSound(1, id);
                  }
                  else
                  {
                     requestWriteSettingsPermission(1, id);
                  }
               }
               break;

            case 2:
               if (notificationMenuEnabled)
               {
                  id = itemId;

                  if (canWriteSettings())
                  {
                     setTrackAsSound(2, id);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, id);
                  }
               }
               break;

            case 3:
               if (alarmMenuEnabled)
               {
                  id = itemId;

                  if (canWriteSettings())
                  {
                     setTrackAsSound(3, id);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, id);
                  }
               }
               break;

            case 4:
               if (shareMenuEnabled)
               {
                  // Shares the track's label as plain text. If the built label is empty, the text
                  // falls back to the label resource.
                  Intent sendIntent = null;

                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(itemId);

                     if (audioItem != null)
                     {
                        String label = buildTrackLabel(audioItem);

                        if (label.length() == 0)
                        {
                           label = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                        }

                        sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, label);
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

                  if (sendIntent != null)
                  {
                     startActivity(sendIntent);
                  }
               }
               break;

            // Downloads a cacheable, non-live track and plays it once the download is done. A PLAY
            // intent for AudioService is wrapped in a PendingIntent and handed to the cache
            // service as the autoplay action. The play intent also carries a second PendingIntent
            // that reloads the saved playlist file. Both use request codes from
            // IdGenerator.next(), so two PendingIntents with the same action are not matched to
            // each other as long as their codes differ.
            case 11:
            {
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                  {
                     int taskId = IdGenerator.next();
                     Playlist currentPlaylist = playlist;
                     AudioItem currentItem = audioItem;
                     Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);

                     intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", itemId);
                     intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                     if (currentPlaylist != null)
                     {
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442486_PlaylistManager.getActionPrefix());

                     String title = currentItem.title;

                     if (title != null && !title.isEmpty())
                     {
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                     }

                     Intent loadPlaylistIntent = Audio442486_PlaylistManager.createLoadIntent(this, "Audio442486_playlist.json");

                     intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                     PendingIntent pendingResult = PendingIntent.getService(this, taskId, intent, 0);

                     if (pendingResult != null)
                     {
                        // A bound cache service takes the request directly; otherwise the same
                        // request goes to AudioCacheService as a DOWNLOAD intent with the autoplay
                        // extras.
                        if (audioCacheService != null)
                        {
                           audioCacheService.download(currentItem.uri, false, true, pendingResult);
                        }
                        else
                        {
                           Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                           downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", currentItem.uri);
                           downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingResult);

                           startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }

               break;
            }

            // Resets a track's saved play position to 0. For the service's current track on this
            // playlist, it also rewinds playback and stores 0 under the track's uri when the cache
            // service is bound. For any other track, the reset happens only with a bound cache
            // service. The rows are redrawn only when something was reset.
            case 18:
            {
               boolean reset = false;

               if (audioService != null && playlist != null)
               {
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (audioCacheService != null)
                     {
                        String playlistUrl = playlist.getUri(itemId);
                        int playPosition = 0;

                        audioCacheService.setIntValue(playlistUrl, playPosition);
                     }

                     reset = true;
                  }
                  else
                  {
                     if (audioCacheService != null)
                     {
                        String playlistUrl = playlist.getUri(itemId);
                        int playPosition = 0;

                        audioCacheService.setIntValue(playlistUrl, playPosition);

                        reset = true;
                     }
                  }

                  if (reset)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }

               break;
            }

            // Removes the track's file from the cache, either through the bound service or with a
            // DELETE intent.
            case 19:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem != null)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.deleteFromCache(audioItem.uri);
                     }
                     else
                     {
                        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                     }
                  }
               }

               break;

            // Both groups play the chosen track.
            case 15:
            case 14:
               playTrack(itemId);

               getEventName();
               getActivityTitleForAnalytics();
               break;

            // Pause and stop act only when the chosen row is the service's current track on this
            // same playlist; on any other row they do nothing.
            case 16:
               if (audioService != null)
               {
                  Playlist lastPlaylist = playlist;
                  Playlist servicePlaylist = audioService.getPlaylist();
                  boolean sameSelectedPlaylist = (lastPlaylist != null && lastPlaylist.isSameAs(servicePlaylist));
                  boolean isSelectable = (sameSelectedPlaylist && playlist.isCurrentIndex(itemId));

                  if (isSelectable)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;

            case 17:
               if (audioService != null)
               {
                  Playlist lastPlaylist = playlist;
                  Playlist servicePlaylist = audioService.getPlaylist();
                  boolean sameSelectedPlaylist = (lastPlaylist != null && lastPlaylist.isSameAs(servicePlaylist));
                  boolean isSelectable = (sameSelectedPlaylist && playlist.isCurrentIndex(itemId));

                  if (isSelectable)
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;

            // Queues a cacheable, non-live track for download without playing it afterwards.
            case 12:
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.queueDownload(audioItem.uri);
                     }
                     else
                     {
                        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;

            case 13:
               // A cancel needs the bound cache service. Unlike the other cache actions, there is
               // no intent path.
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(itemId);

                  if (audioItem != null)
                  {
                     audioCacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;

            default:
               result = super.onContextItemSelected(item);
               break;
         }
      }
      else
      {
         result = super.onContextItemSelected(item);
      }

      return result;
   }

   /**
    * Maps a RingtoneManager type to the name shown in toasts. Only the ringtone, notification and
    * alarm types are accepted; any other value throws.
    */
   private String getTypeLabel(int ringtoneType)
   {
      int stringId;

      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(stringId);
   }

   /**
    * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. With storage permission,
    * the sound is set at once and the pending fields are cleared. Without it, the same code is
    * used for the permission request, so onRequestPermissionsResult can finish the job using
    * pendingTrackIndex.
    */
   private void setTrackAsSound(int requestCode, int itemId)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = itemId;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      {
         switch (requestCode)
         {
            case 3:
               setTrackAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
               break;

            case 2:
               setTrackAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 1:
               setTrackAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
               break;
         }

         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
      else
      {
         // When the platform suggests a rationale, the prompt is shown first and permission is
         // requested only after OK. Cancel, or dismissing the prompt, clears the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio442486.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
      }
   }

   /**
    * Settings.System.canWrite exists from API 23 onward. On earlier versions no runtime check is
    * made and the method returns true.
    */
   private boolean canWriteSettings()
   {
      boolean result = true;

      if (Build.VERSION.SDK_INT >= 23)
      {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   /**
    * Request code 50 comes from requestWriteSettingsPermission. If the right was granted on that
    * screen, the stored request goes back through setTrackAsSound, which may still ask for storage
    * permission. If it was not granted, the request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // returning from the system "modify system settings" screen
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
               setTrackAsSound(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Finishes a sound request after the storage permission prompt. An empty grant array, which the
    * platform returns when the request is interrupted, counts as a denial. The pending fields are
    * cleared in every case, including other request codes.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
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
    * Returns true unless a TelephonyManager reports PHONE_TYPE_NONE. A device without a
    * TelephonyManager service is treated as having telephony.
    */
   private boolean hasTelephony()
   {
      boolean result = true;

      TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      if (manager != null)
      {
         if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
         {
            result = false;
         }
      }

      return result;
   }

   /**
    * Stores the request, then on OK opens the system screen for this package's write-settings
    * right, with request code 50. Cancel and dismissal both clear the stored request.
    */
   private void requestWriteSettingsPermission(int requestCode, final int itemId)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = itemId;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            public final void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:

                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                     // The package uri opens the settings entry for this app directly instead of a
                     // list of all apps.
                     intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));

                     startActivityForResult(intent, 50);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:

                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;

                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   /**
    * Checks, in this order: external storage is mounted, a playlist exists, the index is valid,
    * the track is not a live stream, and, for ringtones only, the device has a phone radio. Each
    * failure shows a toast. The work itself is done by SetRingtoneService, which is given the
    * item, the playlist folder and the sound type.
    */
   private void setTrackAsRingtone(final int itemId, final int ringtoneType)
   {
      String state = Environment.getExternalStorageState();

      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            AudioItem audioItem = (playlist.isValidIndex(itemId)) ? playlist.getItem(itemId) : null;

            if (audioItem != null)
            {
               boolean isLiveStream = audioItem.type.isLive();

               if (isLiveStream)
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else
               {
                  if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);

                     intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                     startService(intent);
                  }
               }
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
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Marks the track as current in the playlist, hands the playlist to the service and starts a
    * PLAY intent carrying the index. Nothing is sent when the adapter has no item at that position
    * or the service is not connected yet; the index is still marked current.
    */
   private void playTrack(int itemIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(itemIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(itemIndex) : null;

      if (audioItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", itemIndex);

         startService(intent);
         // Dropping the cached title view makes the next setTrackTitle look it up again.
         titleView = null;

         // When the activity is not bound yet, the same PLAY intent is used to bind, and
         // onServiceConnected then refreshes the controls.
         if (serviceBound)
         {
            refreshPlayerState();
         }
         else
         {
            bindRequested = true;

            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * True only when the service holds a playlist that isSameAs this one; most control updates
    * depend on it.
    */
   private boolean isPlayingPlaylist()
   {
      return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * Looks the view up on first use and caches it; if the layout has no such view, the text is
    * dropped.
    */
   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * The text is recorded in statusText even when no title view exists, so the saved state and the
    * title checks stay in step.
    */
   private void setTrackTitle(String text)
   {
      statusText = text;

      if (titleView == null)
      {
         titleView = (TextView)findViewById(R.id.track_title);
      }

      if (titleView != null)
      {
         titleView.setText(text);
      }
   }

   /**
    * Rebuilds the whole control strip from the service. The seek bar is looked up on every call
    * because onStop drops it. While the service plays this list, the maximum, position, times and
    * title come from the service. Otherwise the bar is disabled, both times read 0:00, the title
    * shows no_track and the rows are redrawn.
    */
   private void refreshPlayerState()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if (audioService != null && isPlayingPlaylist())
         {
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
               int duration = audioService.getDuration();

               seekBar.setMax(duration);

               // The service's text replaces the title only when no title view is cached,
               // statusText is unset, or it reads no_track; any other title already shown stays.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getCurrentPosition();

               // A position of -1 is shown as 0:00, with the bar at its start.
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

               duration = audioService.getDuration();

               // A duration of -1 likewise shows 0:00 as the total time.
               if (duration != -1)
               {
                  setTotalTimeText(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTimeText("0:00");
               }

               // Starts the once-a-second updates; progressUpdater keeps them going only while the
               // service is playing.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // A user drag seeks the service only while it holds this playlist. The time label
            // follows the thumb in either case, as long as the service is connected.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser)
                  {
                     if (audioService != null)
                     {
                        if (isPlayingPlaylist())
                        {
                           audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }
               }

               public final void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               public final void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopStatusBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Stops the blinker and makes the time visible again, since a tick may have hidden it. Nothing
    * happens until the time view has been found.
    */
   void stopStatusBlink()
   {
      if (statusBlinker != null && currentTimeView != null)
      {
         statusBlinker.stop();

         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Shows one of the two buttons. Pause is shown only when isPlaying is true and the service
    * holds this playlist; play is shown otherwise. For example, a service playing another playlist
    * passes isPlaying as true, yet play is still shown.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null)
      {
         if (isPlayingPlaylist)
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
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         if (isPlayingPlaylist)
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
    * Hands a freshly loaded playlist to the audio service, keeping the
    * service's current track selected when it is still part of the playlist.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Nothing happens without a connected service and a new list. When the service has no
      // playlist, it simply receives the new one.
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.prepare();

            // The service is left alone when its playlist neither matches the current one nor
            // isSameAs the new one.
            if (!servicePlaylist.matches(playlist))
            {
               if (!servicePlaylist.isSameAs(newPlaylist))
               {
                  return;
               }

               // The service's current track is located in the new list. First the service's own
               // index is tried, if it still points at the item being played; then
               // newPlaylist.indexOf; then the item's uri. For example, if the service plays X at
               // index 3 but its list no longer holds X there, and X sits at position 5 of the new
               // list, indexOf finds 5 and 5 becomes current.
               int index = servicePlaylist.getCurrentIndex();

               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);

                     if (index == -1)
                     {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }

               if (newPlaylist.isValidIndex(index))
               {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list also takes over the service's player state, which savePlaybackState
            // later writes to preferences.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * True when the cache service is bound and the file it maps this name to exists; a null or
    * empty name gives false. CacheSyncTask passes track uris here.
    */
   private boolean isCacheFileAvailable(String fileName)
   {
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      boolean startWhenReady = false;

      setToolbarTitle(R.string.Audio442486_activity_title);

      // Inflates the control strip into its stub. Setting the inflated id to NO_ID lets the
      // inflated layout keep its own id.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);

         View stubbedView = stub.inflate();

         if (stubbedView == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Click listeners go on play, pause, previous, next, shuffle and repeat; onClick tells them
      // apart by view id.
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)findViewById(R.id.prev);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.next);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_repeat);

      if (button != null)
      {
         button.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // -1 means unset, so the default label is used.
      labelResId = (labelResId == -1) ? ColorUtils.getLabelResId(this) : labelResId;

      // On recreation, the track-info dialog state, the title text and the refresh flags come back
      // from the bundle. An open info dialog or a restored pendingItem sets startWhenReady, and a
      // restored title is shown at once.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
         startWhenReady = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString(STATE_LAST_HTML);
         pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
         if (pendingItem != null)
         {
            startWhenReady = true;
         }
         trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         refreshInProgress = savedInstanceState.getBoolean(STATE_REFRESH_IN_PROGRESS);
         needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
         playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
      }

      Intent intent = getIntent();

      // AutoPlayTrack is read only on a fresh launch, so recreating the activity after a rotation
      // does not start the track again.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;

      // While the manager is still loading or expanding, no new request is sent and the result
      // arrives later as a broadcast. Expandability is computed here only on a fresh launch,
      // because otherwise the bundle restored it. If an expansion is running, the refresh
      // animation resumes.
      if (Audio442486_PlaylistManager.isLoadingOrExpanding(this))
      {
         if (savedInstanceState == null)
         {
            playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Audio442486_track_types,
               R.array.Audio442486_track_files);
         }

         if (Audio442486_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }
      else
      {
         // When the manager is idle, an expandable playlist is loaded from the saved JSON file. A
         // fixed playlist is built here from the resource arrays and shown at once.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio442486_track_types,
            R.array.Audio442486_track_files);
         if (playlistExpandable)
         {
            needRefresh = true;

            // One day. 0 is passed instead when track info was showing or pending.
            loadPlaylist((!showingTrackInfo && !startWhenReady) ? DateUtils.DAY_IN_MILLIS : 0);
         }
         else
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            expander.path = "Audio442486/playlist_867437_245788_442486";

            Playlist.PlaylistExpander resourceExpander = expander
               .fromResources(this, R.array.Audio442486_track_files, R.array.Audio442486_track_titles, R.array.Audio442486_track_descriptions,
                  R.array.Audio442486_track_types);

            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.ownerClassName = getClass().getName();

            playlist = resourceExpander.build();

            refreshAdapter();
         }
      }

      // The hardware volume keys change the music volume while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 means no palette colour yet, so the toolbar theme supplies the tint.
      applyToolbarColors(-1);
   }

   /**
    * Asks the manager to rebuild the playlist from the track resource arrays. A playlist built
    * from an expander that has the path, source, modes and owner class but no resource arrays is
    * set as the manager's current playlist first. The EXPAND intent then passes the array ids, the
    * file name and SAVE_AFTER_EXPANDING. The outcome arrives as PLAYLIST_EXPANDED or an ERROR
    * broadcast.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442486_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

      expander.path = "Audio442486/playlist_867437_245788_442486";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();

      Audio442486_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442486_track_files);
      intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442486_track_titles);
      intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442486_track_descriptions);
      intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442486_track_types);
      intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442486_playlist.json");
      intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // The refresh item spins until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
      startRefreshAnimation();
   }

   /**
    * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
    */
   private void startCacheSync()
   {
      // Each call starts a new task; the field keeps only the latest one, for onStop to cancel.
      syncTask = new CacheSyncTask();
      syncTask.execute();
   }

   /**
    * Puts the playlist into the list, restores the last scroll position and runs any pending
    * autoplay if the service is already connected; if it is not, onServiceConnected handles the
    * autoplay.
    */
   private void refreshAdapter()
   {
      if (recyclerView == null)
      {
         return;
      }

      // The first call creates the adapter, passing this activity as its context and listeners;
      // later calls only swap in the playlist.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442486));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      startCacheSync();

      // The scroll position is read from the activity's own preferences, where savePlaybackState
      // writes it. The mode settings are stored separately, in the PREFS_NAME file.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
         int listIndex = prefs.getInt(PrefsConstants.LIST_INDEX, 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            // Unlike onServiceConnected, both autoplay paths here play only when the service is
            // stopped, or paused on another playlist; a paused track of this playlist is not
            // replaced.
            boolean sameSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameSelectedPlaylist))
            {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayPending = false;
         }
         else if (autoPlayPending)
         {
            boolean sameSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sameSelectedPlaylist))
            {
               playTrack(0);
            }

            autoPlayPending = false;
         }
      }
   }

   /**
    * State of the track-info dialog, saved and restored with the instance: whether it is open, its
    * scroll offset, and the text for each section.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * pendingItem is the track whose info is being fetched and pendingTask is that fetch; both are
    * null when no fetch is running. lastBadHtml is volatile, so a value written on another thread
    * is seen here.
    */
   AudioItem pendingItem;
   TrackInfoTask pendingTask;
   volatile String lastBadHtml;

   /**
    * Ids of the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
    */
   private static final int DIALOG_INFO_ID = 2;
   private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

   /**
    * Bundle keys for onSaveInstanceState and onCreate.
    */
   private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String STATE_LAST_HTML = "LastBad7Html";
   private static final String STATE_STATUS_TEXT = "StatusText";
   private static final String STATE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
   private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
   private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * The share item is pinned to the toolbar with an icon when showShareAction is set; otherwise
    * it is removed. The refresh item stays only for expandable playlists, and its reference lets
    * the refresh animation expand and collapse it.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();

      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction)
      {
         MenuItem menuItem = menu.findItem(R.id.share);

         if (menuItem != null)
         {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (menuItem != null)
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

      if (needRefresh)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         // Starts an animation that was requested before the menu existed; see
         // startRefreshAnimation.
         if (refreshInProgress)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * A backgroundColor of -1 means there is no swatch colour: the strip keeps its background, and
    * applyToolbarColors uses whatever actionBarColor arrives.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int actionBarColor)
   {
      if (backgroundColor != -1)
      {
         toolbarColor = backgroundColor;

         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

         if (controls != null)
         {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(actionBarColor);
   }

   /**
    * Works out the tints and applies them. With -1, the toolbar theme's text colour becomes the
    * primary tint if the theme attribute is set; otherwise the previous primaryColor stays. The
    * secondary tint is derived from the primary through the theme, or equals the primary when
    * there is no theme. Buttons, title and times use the primary tint; the shuffle and repeat
    * icons start with the secondary one.
    */
   private void applyToolbarColors(int actionBarColor)
   {
      if (actionBarColor == -1)
      {
         int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

         if (id != 0)
         {
            actionBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            primaryColor = actionBarColor;
         }
      }
      else
      {
         primaryColor = actionBarColor;
      }

      secondaryColor = primaryColor;

      int id;

      id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (id != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), primaryColor);
      }

      ImageView playButton = (ImageView)findViewById(R.id.play);

      if (playButton != null)
      {
         playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView)findViewById(R.id.pause);

      if (pauseButton != null)
      {
         pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)findViewById(R.id.track_title);

      if (titleView != null)
      {
         titleView.setTextColor(primaryColor);
      }

      TextView timeView = (TextView)findViewById(R.id.time_current);

      if (timeView != null)
      {
         timeView.setTextColor(primaryColor);
      }

      ImageView prevButton = (ImageView)findViewById(R.id.prev);

      if (prevButton != null)
      {
         prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextButton = (ImageView)findViewById(R.id.next);

      if (nextButton != null)
      {
         nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

      if (shuffleIndicator != null)
      {
         shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeatIndicator != null)
      {
         repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      timeView = (TextView)findViewById(R.id.time_total);

      if (timeView != null)
      {
         timeView.setTextColor(primaryColor);
      }
   }

   /**
    * OK and Cancel share one click listener, which tells them apart by the which argument.
    * Dismissing with back or by touching outside calls the cancel listener instead.
    */
   private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      builder.setMessage(text)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * The info dialog is built once and refilled in onPrepareDialog each time it is shown, so its
    * inflated view is kept in trackInfoView.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog result = null;

      switch (id)
      {
         case DIALOG_INFO_ID:
         {
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();

            break;
         }

         case DIALOG_GETTING_TRACK_INFO_ID:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog aborts a running fetch and removes the dialog, so a
            // fresh one is created the next time.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  if (pendingTask != null)
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;

                     removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                  }
               }
            });

            result = progressDialog;
            break;
         }
      }

      return (result != null) ? result : super.onCreateDialog(id);
   }

   /**
    * True for a non-null url that differs from lastBadHtml. A live stream whose url equals
    * lastBadHtml skips the metadata fetch and shows empty metadata instead.
    */
   private boolean isNewBadHtml(String url)
   {
      return (url != null && !url.equals(lastBadHtml));
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // For the artist, album, year, trackInfoShoutcast and description sections, the heading, the
      // rule and the text are shown only when the value is non-empty; otherwise all three are
      // hidden.
      if (id == DIALOG_INFO_ID)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            String titleValue;

            if (titleText != null)
            {
               // An empty title is replaced by the track_has_no_title text.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
               {
                  titleValue = trackInfoTitle;
               }
               else
               {
                  titleValue = getString(R.string.track_has_no_title);
               }

               titleText.setText(titleValue);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistRule = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistRule != null)
               {
                  artistRule.setVisibility(View.VISIBLE);
               }
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistRule != null)
               {
                  artistRule.setVisibility(View.GONE);
               }
               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumRule = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumRule != null)
               {
                  albumRule.setVisibility(View.VISIBLE);
               }
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumRule != null)
               {
                  albumRule.setVisibility(View.GONE);
               }
               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearRule = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearRule != null)
               {
                  yearRule.setVisibility(View.VISIBLE);
               }
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearRule != null)
               {
                  yearRule.setVisibility(View.GONE);
               }
               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastRule != null)
               {
                  shoutcastRule.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastRule != null)
               {
                  shoutcastRule.setVisibility(View.GONE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionRule = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionRule != null)
               {
                  descriptionRule.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after layout, once the height of the new
                     // text is known.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionRule != null)
               {
                  descriptionRule.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO_ID)
      {
         // Preparing the progress dialog starts the fetch for pendingItem. Live streams use
         // MetadataFetchTask on the uri, assets are read through their file descriptor, and all
         // other tracks use StreamInfoTask on the uri. Each task reports through a callback bound
         // to the item.
         if (pendingItem != null)
         {
            if (pendingItem.type.isLive())
            {
               if (isNewBadHtml(pendingItem.uri))
               {
                  final AudioItem currentItem = pendingItem;

                  MetadataFetchTask.DownloadListener callback = new Audio442486$16(this, currentItem);

                  pendingItem = currentItem;
                  pendingTask = new MetadataFetchTask(callback);
                  pendingTask.execute(currentItem.uri);
               }
               else
               {
                  showTrackInfo(pendingItem, TrackMetadata.empty());
               }
            }
            else
            {
               final AudioItem currentItem = pendingItem;

               TrackInfoCallback callback = new Audio442486$17(this, currentItem);

               pendingItem = currentItem;

               if (currentItem.isAsset())
               {
                  pendingTask = new AssetInfoTask(callback);

                  try
                  {
                     String currentItemUrl = currentItem.uri;
                     // An asset is opened from the playlist folder when one is set: folder "music"
                     // with uri "a.mp3" gives "music/a.mp3". With no folder, or an empty one, the
                     // uri itself is used as the path.
                     String path = (playlist == null || playlist.folder == null || "".equals(playlist.folder)) ? currentItemUrl : playlist.folder + "/" + currentItemUrl;
                     AssetFileDescriptor afd = getAssets().openFd(path);

                     pendingTask.execute(afd);
                  }
                  catch (IOException e)
                  {
                     // If the asset cannot be opened, the pending fetch is cleared and the
                     // follow-up is posted through handler, so it runs after dialog preparation
                     // has finished.
                     e.printStackTrace();

                     pendingTask = null;
                     pendingItem = null;

                     if (handler != null)
                     {
                        handler.post(new Audio442486$18(this, currentItem));
                     }
                  }
               }
               else
               {
                  pendingTask = new StreamInfoTask(callback);
                  pendingTask.execute(currentItem.uri);
               }
            }
         }
         else
         {
            if (handler != null)
            {
               handler.post(new Audio442486$19(this));
            }
         }
      }
   }

   /**
    * Fills the info fields from the item and any metadata, then replaces the progress dialog with
    * the info dialog. Clearing pendingTask and pendingItem first stops a later cancel or state
    * save from treating the fetch as still running. The dialog work is posted through handler so
    * it runs on the main thread, whichever thread calls this method.
    */
   void showTrackInfo(final AudioItem currentItem, final TrackMetadata metadata)
   {
      pendingTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            public final void run()
            {
               removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

               String nowPlaying = "";
               String lineSeparator = System.getProperty("line.separator");

               // Metadata other than the empty instance produces a title made of the item title, a
               // blank line and the song title. It also fills the trackInfoShoutcast block with
               // status, current and unique listeners, peak, maximum and bitrate, one per line; a
               // nonzero status reads as online.
               if (metadata != null && metadata != TrackMetadata.empty())
               {
                  if (metadata.getSongTitle().length() > 0)
                  {
                     nowPlaying = currentItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                  }
                  else
                  {
                     nowPlaying = currentItem.title;
                  }

                  String metadataStatus = Audio442486.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  String currentListeners = Audio442486.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                  String peakListeners = Audio442486.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                  String maxListeners = Audio442486.this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
                  String bitrate = Audio442486.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                  StringBuilder builder = new StringBuilder();

                  builder.append(metadataStatus).append(lineSeparator);
                  builder.append(currentListeners).append(lineSeparator);
                  builder.append(peakListeners).append(lineSeparator);
                  builder.append(maxListeners).append(lineSeparator);
                  builder.append(bitrate);

                  trackInfoTitle = nowPlaying;
                  trackInfoShoutcast = builder.toString();
               }
               else
               {
                  trackInfoTitle = currentItem.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year are cleared, so those sections stay hidden; the
               // description comes from the playlist item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = currentItem.description;

               trackInfoScrollY = 0;

               showingTrackInfo = true;

               Audio442486.this.showDialog(DIALOG_INFO_ID);

               isNewBadHtml(currentItem.uri);
            }
         });
      }
   }

   @Override
   protected void onDestroy()
   {
      // Cancels a fetch still in flight and drops the references the activity holds before it goes
      // away.
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }

      pendingItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         Intent intent;
         int viewId = view.getId();

         if (viewId == R.id.play)
         {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist. Nothing happens before the service
            // connects.
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;

               intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (viewId == R.id.pause)
         {
            if (audioService != null)
            {
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.stop)
         {
            if (audioService != null)
            {
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.prev)
         {
            // Previous and next go to the service only while it holds this playlist. Otherwise
            // they move this list's selection and redraw the rows without starting playback.
            if (isPlayingPlaylist())
            {
               intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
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
         }
         else if (viewId == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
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
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles from OFF to ONE_TRACK
            // to ALL_TRACKS and back to OFF, with a toast at each step.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat)
         {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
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
   }

   /**
    * Reuses one Toast, so a quick series of mode changes updates the shown text instead of
    * queueing one toast per tap. Null or empty messages are ignored.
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

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            // Scrolls to the service's current track only when the service plays this list and is
            // not stopped; otherwise a toast says there is no current track.
            if (isPlayingPlaylist() && !audioService.isStopped())
            {
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
               handled = true;
               break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.stop:
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         // Saves the scroll position and player state before a refresh replaces the playlist, then
         // expands it again.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

         // The share text prefers what the service is playing: the listening_to text filled with
         // the title, then a space and the item's web uri. Without a prepared service, it
         // describes this playlist's current item through buildTrackLabel.
         case R.id.share:
            String label = "";

            if (audioService != null && audioService.isPrepared())
            {
               String title = audioService.getNowPlayingText();

               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  label = getString(R.string.listening_to, title);
               }

               AudioItem audioItem = audioService.getCurrentItem();

               if (audioItem != null && audioItem.hasWebUri())
               {
                  if (label.length() > 0)
                  {
                     label += " ";
                  }

                  label += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               label = buildTrackLabel(playlist.getCurrentItem());
            }

            if (label.length() == 0)
            {
               // With nothing to name, the text names the label given by labelResId.
               label = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, label);
            startActivity(sendIntent);

            handled = true;
            break;

         default:
            break;
      }

      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Builds the title, then album, artist and year in parentheses, separated by commas and
    * skipping any that are empty, then the web uri if the item has one; without a title, only the
    * uri is used. For example, title "Song", artist "Band", year "1999" with no album and no web
    * uri gives "Song (Band, 1999)". The result always goes through the listening_to format, even
    * for a null item.
    */
   private String buildTrackLabel(AudioItem item)
   {
      String label = "";

      if (item != null)
      {
         if (item.title != null && item.title.length() > 0)
         {
            label = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear)
            {
               label += " (";

               if (hasAlbum)
               {
                  label += album;

                  if (hasArtist)
                  {
                     label += ", " + artist;
                  }

                  if (hasYear)
                  {
                     label += ", " + year;
                  }
               }
               else if (hasArtist)
               {
                  label += artist;

                  if (hasYear)
                  {
                     label += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  label += year;
               }

               label += ")";
            }

            if (item.hasWebUri())
            {
               if (label.length() > 0)
               {
                  label += " ";
               }

               label += item.uri;
            }
         }
         else if (item.uri != null && item.uri.length() > 0)
         {
            label = item.uri;
         }
      }

      label = getString(R.string.listening_to, label);

      return label;
   }

   /**
    * Each time the menu opens, ticks the submenu entries that match the current modes from
    * preferences.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            Playlist.ShuffleMode mode = getShuffleMode();

            int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            MenuItem subItem = subMenu.findItem(itemId);

            if (subItem != null)
            {
               subItem.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();

            int itemId = R.id.repeat_mode_off;

            switch (mode)
            {
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }

            MenuItem subItem = subMenu.findItem(itemId);

            if (subItem != null)
            {
               subItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Writes the scroll position, player state and current index to the activity's preferences
    * whenever the screen leaves the foreground.
    */
   @Override
   protected void onPause()
   {
      super.onPause();

      savePlaybackState();

      retainingConfig = false;
   }

   /**
    * When the screen returns from the background, an expandable playlist follows the manager's
    * last recorded status: an expanded list is expanded again and a saved one is reloaded with a
    * one-day age limit. Any other status changes nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdHelper.refresh();

         PlaylistStatus status = Audio442486_PlaylistManager.readStatus(this);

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
   protected void onRestoreInstanceState(Bundle savedInstanceState)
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
      retainingConfig = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The scroll offset is taken from the live dialog only while it is showing; otherwise the last
    * stored offset is saved.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
      {
         outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
      }

      outState.putString(STATE_LAST_HTML, lastBadHtml);
      outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();

            outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }

      outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

      outState.putBoolean(STATE_REFRESH_IN_PROGRESS, refreshInProgress);
      outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
      outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

      outState.putString(STATE_STATUS_TEXT, statusText);
   }

   /**
    * Binds the services and registers the receivers, then refreshes the controls from whatever the
    * service is doing now.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Binding happens at most once per start, because bindRequested stays set until onStop. The
      // audio service is bound with a START intent; the cache service is bound with a plain intent
      // inside the same check.
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;

         Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

         bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created only while its field is null, and onStop unregisters it and sets
      // the field back to null, so every start registers one instance of each.
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter();

         filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter();

         filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter();

         filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.broadcast.ERROR");

         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      refreshPlayerState();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // onServiceConnected starts the blink again when the screen comes back paused.
      stopStatusBlink();

      // Saves an expandable playlist unless the manager is already saving or expanding it;
      // expandPlaylist asks the manager to save after expanding.
      if (playlistExpandable && !Audio442486_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (syncTask != null)
      {
         syncTask.cancel(true);

         syncTask = null;
      }

      // Unbinding also resets bindRequested, so the next onStart binds again. The cache service is
      // unbound separately, according to its own flag.
      if (serviceBound)
      {
         unbindService(playlistServiceConnection);

         serviceBound = false;
         bindRequested = false;
      }

      if (cacheBound)
      {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }

      if (audioReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioReceiver);

         audioReceiver = null;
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

      // The cached views are dropped, so they are looked up again when the screen comes back.
      titleView = null;

      seekBar = null;

      stopRefreshAnimation();
   }

   // Intentionally does not call through to the superclass.
   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      // Supplies the layout that the superclass sets as the content view.
      setContentView(R.layout.audio_main);
   }

   /**
    * Asks the manager to load the saved JSON playlist, passing maxAge as MAX_AGE_MILLISECS. The
    * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.action.LOAD", null, this, Audio442486_PlaylistManager.class);

      intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442486_playlist.json");
      intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

      startService(intent);
   }

   /**
    * The intent carries only the file name. The playlist itself is passed through
    * setCurrentPlaylist, which is called before the service is started.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.action.SAVE", null, this, Audio442486_PlaylistManager.class);

      intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442486_playlist.json");

      Audio442486_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   /**
    * Records the first fully visible row, or 0 when no row is fully visible, so refreshAdapter can
    * scroll back to it.
    */
   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

         firstVisibleItemPosition = (firstVisibleItemPosition != RecyclerView.NO_POSITION) ? firstVisibleItemPosition : 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt(PrefsConstants.LIST_INDEX, firstVisibleItemPosition);

               if (playlist != null)
               {
                  editor.putString(PrefsConstants.PLAYER_STATE, playlist.playerState.name());
                  editor.putInt(PrefsConstants.CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Without the menu item, refreshInProgress stays true so onCreateOptionsMenu can start the
    * animation later. With the item, its action view expands now and the flag is cleared.
    */
   private void startRefreshAnimation()
   {
      refreshInProgress = true;

      if (refreshMenuItem != null)
      {
         refreshInProgress = false;

         MenuItemCompat.expandActionView(refreshMenuItem);
      }
   }

   /**
    * Collapses the refresh item's action view if the item exists, and clears the pending flag in
    * either case.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      refreshInProgress = false;
   }

   /**
    * Always returns "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * The stored mode takes precedence. A missing key reads as SEQUENTIAL, and a stored name that
    * is not a ShuffleMode makes Enum.valueOf throw. The playlist, service and SEQUENTIAL fallbacks
    * are used only when getPrefs returns null.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         String shuffleModeValue = prefs.getString(PrefsConstants.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

         mode = Enum.valueOf(Playlist.ShuffleMode.class, shuffleModeValue);
      }

      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else
         {
            if (audioService != null)
            {
               mode = audioService.getShuffleMode();
            }
            else
            {
               mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }

      return mode;
   }

   /**
    * Same lookup as getShuffleMode, using the REPEAT_MODE key with OFF as the default.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = null;

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         String repeatModeValue = prefs.getString(PrefsConstants.REPEAT_MODE, Playlist.RepeatMode.OFF.name());

         mode = Enum.valueOf(Playlist.RepeatMode.class, repeatModeValue);
      }

      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else
         {
            if (audioService != null)
            {
               mode = audioService.getRepeatMode();
            }
            else
            {
               mode = Playlist.RepeatMode.OFF;
            }
         }
      }

      return mode;
   }

   /**
    * The named file that holds the shuffle and repeat modes.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences(PrefsConstants.PREFS_NAME, MODE_PRIVATE);
   }

   /**
    * Sets both indicators from the stored modes.
    */
   private void refreshIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * SHUFFLE keeps the current icon and tints it with the primary colour. Any other mode sets the
    * shuffle icon with the secondary tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffleIndicator != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
   {
      // This playlist is shuffled in place. The service playlist is shuffled itself only when
      // there is no playlist here or hasSameOrder(playlist) is false. The mode is stored for
      // getShuffleMode.
      if (playlist != null)
      {
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
            {
               servicePlaylist.shuffle();
            }
         }
      }

      // Then come the indicator, the stored mode and the optional toast; the options menu passes a
      // null message, which changes the mode without a toast.
      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString(PrefsConstants.PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * ONE_TRACK shows the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and differ only
    * in tint, secondary versus primary.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeatIndicator != null)
      {
         switch (mode)
         {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Sets the mode on the service, on this playlist, on the indicator and in preferences, so the
    * next getRepeatMode reads it back.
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

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString(PrefsConstants.REPEAT_MODE, mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * Keys for two stores. PREFS_NAME names the file holding REPEAT_MODE and PLAYLIST_MODE.
    * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK_INDEX go to the activity's own preferences in
    * savePlaybackState.
    */
   private static class PrefsConstants
   {
      static final String PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.AudioActivity";
      static final String LIST_INDEX = "listIndex";
      static final String PLAYER_STATE = "playerState";
      static final String CURRENT_TRACK_INDEX = "currentTrack";
      static final String REPEAT_MODE = "REPEAT_MODE";
      static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   }

   /**
    * Reconciles the cache entries of the playlist's tracks with the files on
    * storage and with the playback state of the audio service.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * Runs off the main thread and reads the activity's fields directly. The isCancelled check
       * in each loop lets onStop end the walk early. Returns whether any cache entry changed.
       */
      @Override
      protected final Boolean doInBackground(Void... params)
      {
         Playlist currentPlaylist = playlist;
         boolean changed = false;

         if (currentPlaylist != null && audioCacheService != null)
         {
            // Both settings are read once per run, so a change made during the walk takes effect
            // on the next sync.
            boolean storageAvailable = CacheSettings.isCacheEnabled();
            boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

            if (audioService != null)
            {
               boolean sameSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
               // AudioItem.empty() stands in when the service plays another playlist, so no row
               // counts as current.
               AudioItem currentItem = sameSelectedPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();

               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem audioItem = playlist.getItem(i);

                  if (audioItem != null)
                  {
                     String url = audioItem.uri;
                     // A track is current only when it isSameAs the service's current item, which
                     // stays the empty item while the service plays another list.
                     boolean isCurrent = audioItem.isSameAs(currentItem);

                     if (audioCacheService.contains(url))
                     {
                        CacheItem cacheItem = audioCacheService.getItem(url);

                        // A track marked as cached loses the mark when caching is off or its file
                        // is gone. A track in the DOWNLOADED state without the mark gains it if
                        // the file exists, and otherwise drops to NONE.
                        if (cacheItem.cached)
                        {
                           if (!(storageAvailable && isCacheFileAvailable(url)))
                           {
                              audioCacheService.setCached(url, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (storageAvailable && isCacheFileAvailable(url))
                           {
                              audioCacheService.setCached(url, true);
                           }
                           else
                           {
                              audioCacheService.setState(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;

                        // With auto download on, queued downloads are sent to the cache service
                        // again. Rows in the PLAYING or STREAMING state that are not the service's
                        // current track on this list are set to STOPPED.
                        if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                        {
                           if (audioItem.isCacheable() && !audioItem.type.isLive())
                           {
                              audioCacheService.queueDownload(audioItem.uri);
                           }
                        }
                        else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!sameSelectedPlaylist || !isCurrent))
                        {
                           audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's state follows the service: STREAMING or PLAYING while
                     // it plays, PAUSED while it is paused. In any other service state the row is
                     // left unchanged. For example, a service paused on this list at track 2 sets
                     // track 2 to PAUSED.
                     if (sameSelectedPlaylist && isCurrent)
                     {
                        CacheItem.CacheState playStatus;

                        if (audioService.isPlaying())
                        {
                           if (audioService.isStreaming())
                           {
                              playStatus = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              playStatus = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else
                        {
                           if (!audioService.isPaused())
                           {
                              continue;
                           }

                           playStatus = CacheItem.CacheState.PAUSED;
                        }

                        audioCacheService.setState(url, playStatus);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without the audio service, only the cached mark and the DOWNLOADED state are
               // checked against the files; playback states are not touched.
               int count = playlist.size();

               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem audioItem = playlist.getItem(i);

                  if (audioItem != null)
                  {
                     String url = audioItem.uri;

                     if (audioCacheService.contains(url))
                     {
                        CacheItem cacheItem = audioCacheService.getItem(url);

                        if (cacheItem.cached)
                        {
                           if (storageAvailable && isCacheFileAvailable(url))
                           {
                              continue;
                           }

                           audioCacheService.setCached(url, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }

                           if (storageAvailable && isCacheFileAvailable(url))
                           {
                              audioCacheService.setCached(url, true);
                           }
                           else
                           {
                              audioCacheService.setState(url, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Redraws the list only when something changed and the task was not cancelled.
       */
      @Override
      protected final void onPostExecute(Boolean result)
      {
         if (!isCancelled() && result && recyclerView != null)
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
