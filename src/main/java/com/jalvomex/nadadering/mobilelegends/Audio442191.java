/*
 * Shows one audio playlist as a list with transport controls, shuffle and repeat toggles and a
 * seek bar, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies. The playlist is either built at once from resource arrays or loaded
 * and expanded by the Audio442191_PlaylistManager service, whose answers come back as local
 * broadcasts to PlaylistManagerReceiver. Playback changes reach the screen through
 * AudioServiceReceiver broadcasts and a one-second polling runnable, and CacheSyncTask brings each
 * row's cache state in line with the player. Per-row context menus lead to track info dialogs,
 * ringtone, notification or alarm setting through a chain of permission steps, sharing, and cache
 * actions. onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so the service fields are usable only between the two.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click, row-click and row context-menu listener, which is why
 * refreshAdapter passes this instance three times when it creates the PlaylistAdapter.
 */
public class Audio442191
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean firstInstance = true;
  /**
   * Shared by every instance of the class, and isParentReachable checks it against the "material"
   * key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Set only when onToolbarSwatchReady gets a background colour other than -1, and then painted
   * onto the music_controls layout.
   */
  private int toolbarBackgroundColor;
  /**
   * Holds the last text passed to setTrackTitle, even when the title view was missing. Several
   * handlers compare it with the no_track string to decide whether to overwrite the title, and it
   * is saved under "StatusText".
   */
  private String statusText;
  /**
   * Filled from the binder in onServiceConnected and cleared in onDestroy. Every caller checks it
   * for null first, because commands can only be sent once the connection has arrived.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache service's connection until onStop unbinds it or the service disconnects.
   */
  private boolean cacheServiceBound;
  /**
   * When this is null, the cache actions in onContextItemSelected fall back to starting
   * AudioCacheService with DOWNLOAD or DELETE intents, and CacheSyncTask changes nothing.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * A LocalBroadcastManager through which all three receivers are registered in onStart and
   * unregistered in onStop, so the screen hears only in-process broadcasts.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Only the task started last is kept here, and onStop cancels that one.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * The view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * The vertical scroll of the info dialog's ScrollView. showTrackInfo resets it to 0. It is saved
   * and restored through the bundle, then applied by a posted scrollTo once the description text
   * is set.
   */
  int trackInfoScrollY;
  /**
   * These fields hold the text of the track info dialog. onPrepareDialog hides the heading, rule
   * and text of any section whose field is null or empty, and fillTrackInfo always leaves artist,
   * album and year empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. The context menu sets it before showDialog(3), and
   * onPrepareDialog(3) reads it. It is saved as "GettingTrackInfo", so a recreated screen reloads
   * the playlist with a maximum age of 0.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and showTrackInfo clears it once results arrive.
   */
  TrackInfoTask currentTask;
  /**
   * A stream uri equal to this value counts as not new, so onPrepareDialog shows its info at once
   * instead of fetching metadata. It is saved and restored under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Computed by Playlist.isExpandable from the type and file arrays. When true, the playlist goes
   * through the manager's load and expand steps, and onRestart and onStop talk to the manager.
   * When false, it is built straight from resources.
   */
  private boolean playlistIsExpandable;
  private boolean autoPlayFirstTrack;
  private boolean retainingInstance;
  /**
   * Created in onCreate and used without null checks in several handlers, so it must exist before
   * any playlist, service or broadcast callback runs.
   */
  protected RecyclerView recyclerView;
  /**
   * Used to save and restore the first fully visible row under "listIndex" and to scroll to the
   * current track.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only while needRefreshAction keeps the refresh item in the menu. Its action view is
   * expanded while a refresh runs.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh started before the menu item existed, so onCreateOptionsMenu expands the
   * action view later. It is saved as "StartProgressWhenActionReady".
   */
  private boolean refreshInProgress;
  /**
   * Keeps the refresh item in the options menu. It is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is showing. The OK button and cancelling clear it, and the bundle restores
   * it.
   */
  boolean showingTrackInfo;
  /**
   * May be replaced by the service's own instance when both are the same list
   * (onServiceConnected), or by the manager's current playlist after a load or expand. Code that
   * keeps a reference to it must not assume it stays the same object.
   */
  private Playlist playlist;
  private CacheBinding cacheBinding;
  /**
   * These views are looked up lazily with findViewById. onStop nulls the seek bar and title view
   * so they are looked up again, and playTrackAt clears the title view for the same reason.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not resolved yet. onCreate fills it in with the label's string resource id.
   */
  int labelResId = -1;
  /**
   * Remembers a ringtone request (1 ringtone, 2 notification, 3 alarm) and its row across the
   * permission dialogs and the system settings screen. -1 means none. Every outcome resets both
   * fields.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and reused, so a new message replaces the previous one
   * instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Both colours are replaced by applyThemeColors. controlColor tints the active controls.
   * inactiveControlColor tints shuffle when it is off and repeat when it is off.
   */
  private int controlColor = -536870913;
  private int inactiveControlColor = -536870913;
  /**
   * onStart binds only when both flags are false. bindingAudioService stays true until onStop, so
   * a connection that has not arrived yet is not requested twice.
   */
  private boolean audioServiceBound = false;
  private boolean bindingAudioService = false;
  /**
   * All of these start true. They gate the context menu entries and the share menu item, and
   * onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Flipped by each blink tick. Its value decides whether the next tick shows or hides the current
   * time.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so runnables posted from the fetch callbacks run on the activity's
   * thread, where dialogs may be touched.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Taken from the launch intent's "AutoPlayTrack" extra only on a fresh start. -1 means none.
   * Whichever of onServiceConnected and refreshAdapter has both a playlist and a service first
   * consumes it.
   */
  private int autoPlayTrack = -1;
  /**
   * The connection to AudioService. Connecting syncs the playlist in both directions, refreshes
   * the controls and may start a requested track.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The service instance is read from the binder's serviceReference, and the code below checks
      // audioService for null before using it.
      Audio442191.this.audioService = (AudioService)((ServiceBinder)paramIBinder).serviceReference.get();
      Audio442191.this.audioServiceBound = true;
      // Runs before the playlist is reconciled, so the seek bar and title show the service's
      // current state even when no playlist is loaded yet.
      Audio442191.this.refreshPlaybackUi();
      // A service already paused on this playlist makes the current time blink, as the Paused
      // broadcast would.
      if ((Audio442191.this.audioService != null) && (Audio442191.this.isPlayingThisPlaylist()) && (Audio442191.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Audio442191.this.startBlinking();
      if ((Audio442191.this.playlist != null) && (Audio442191.this.audioService != null))
      {
        Playlist localPlaylist = Audio442191.this.audioService.getPlaylist();
        // A service that already holds a non-empty playlist keeps it. This screen adopts the
        // service's instance only when isSameAs says both are the same list. A different non-empty
        // list is left alone.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio442191.this.playlist.isSameAs(localPlaylist))
          {
            // After this, the screen and the service share one Playlist object, so the rows show
            // the service's current index and state without copying.
            Audio442191.this.playlist = localPlaylist;
            Audio442191.this.audioService.startIndex = 0;
            Audio442191.this.audioService.setAutoPlay(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio442191.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          // A service with no playlist, or an empty one, receives this screen's playlist.
          // Auto-play is turned off, so nothing starts until a track is chosen.
          Audio442191.this.audioService.setPlaylist(Audio442191.this.playlist);
          Audio442191.this.audioService.startIndex = 0;
          Audio442191.this.audioService.setAutoPlay(false);
        }
        // Auto-play needs both a playlist and a service. Whichever of this callback and
        // refreshAdapter finds both first consumes the request. The flags are cleared so a later
        // reconnect does not restart playback. An explicit track index wins over
        // autoPlayFirstTrack. As in refreshAdapter, it plays only when the service is stopped, or
        // paused on another playlist.
        if (Audio442191.this.autoPlayTrack >= 0)
        {
          if ((Audio442191.this.audioService.isStopped()) || ((Audio442191.this.audioService.isPaused())
              && (!Audio442191.this.playlist.isSameAs(Audio442191.this.audioService.getPlaylist()))))
            Audio442191.this.playTrackAt(Audio442191.this.autoPlayTrack);
          Audio442191.this.autoPlayTrack = -1;
          Audio442191.this.autoPlayFirstTrack = false;
        }
        else if (Audio442191.this.autoPlayFirstTrack)
        {
          // Unlike the track-index branch, this one plays track 0 without checking whether the
          // service is stopped or paused.
          Audio442191.this.playTrackAt(0);
          Audio442191.this.autoPlayFirstTrack = false;
        }
      }
      // Shuffle and repeat icons are drawn from the stored preferences, which getShuffleMode and
      // getRepeatMode read first.
      Audio442191.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Only the flag is cleared. audioService still points at the last instance until onDestroy.
      Audio442191.this.audioServiceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The two cache file calls run before startCacheSync, so the first sync works against the
      // service after both are applied.
      Audio442191.this.audioCacheService = (AudioCacheService)((ServiceBinder)paramIBinder).serviceReference.get();
      Audio442191.this.cacheServiceBound = true;
      Audio442191.this.audioCacheService.useCache("audio_cache.dat");
      Audio442191.this.audioCacheService.mergeCache("Audio442191_cache.dat");
      Audio442191.this.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // The service reference stays set. CacheSyncTask and the cache actions keep calling through
      // it until the activity is recreated.
      Audio442191.this.cacheServiceBound = false;
      Audio442191.this.cacheBinding = null;
    }
  };
  /**
   * Each tick flips time_current between VISIBLE and INVISIBLE. stopBlinking leaves it
   * VISIBLE.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Until timeCurrentView has been looked up, a tick changes nothing and blinkVisible keeps
      // its value.
      if (Audio442191.this.timeCurrentView != null)
      {
        Audio442191.this.timeCurrentView.setVisibility(Audio442191.this.blinkVisible ? 0 : 4);
        Audio442191.this.blinkVisible = !Audio442191.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service every 1000 ms while it plays. Each run reposts itself on the seek bar only
   * if isPlaying is still true, so pausing or stopping ends the chain.
   */
  private Runnable updateProgressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio442191.this.audioService != null) && (Audio442191.this.seekBar != null))
      {
        int position = Audio442191.this.audioService.getCurrentPosition();
        // The service returns -1 when it has no position. The time then reads "0:00", and the seek
        // bar gets -1, which ProgressBar clamps to its minimum of 0.
        if (position != -1)
        {
          Audio442191.this.seekBar.setProgress(position);
          Audio442191.this.setTimeCurrent(TimeFormatter.format(position));
        }
        else
        {
          Audio442191.this.seekBar.setProgress(position);
          Audio442191.this.setTimeCurrent("0:00");
        }
        if (Audio442191.this.audioService.isPlaying())
          Audio442191.this.seekBar.postDelayed(Audio442191.this.updateProgressRunnable, 1000L);
      }
    }
  };

  /**
   * Builds share text from an item's tags. Title "Song" with artist "A" and year "2000" but no
   * album gives "Song (A, 2000)". An item with a web uri adds a space and the uri. An item with no
   * title gives just the uri. The result is always wrapped in the listening_to string, even when
   * the inner text is empty.
   */
  private String getShareText(AudioItem paramAudioItem)
  {
    String shareText = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The parenthesised tags are added only when at least one of artist, album or year is
        // non-empty. Present values are joined with ", " in the order artist, album, year.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String titleWithTags = title + " (";
          if (hasArtist)
          {
            titleWithTags = titleWithTags + artist;
            if (hasAlbum)
              titleWithTags = titleWithTags + ", " + album;
            if (hasYear)
              titleWithTags = titleWithTags + ", " + year;
          }
          else if (hasAlbum)
          {
            titleWithTags = titleWithTags + album;
            if (hasYear)
              titleWithTags = titleWithTags + ", " + year;
          }
          else if (hasYear)
          {
            titleWithTags = titleWithTags + year;
          }
          title = titleWithTags + ")";
        }
        if (paramAudioItem.hasWebUri())
          shareText = (title.length() > 0 ? title + " " : title) + paramAudioItem.uri;
        else
          shareText = title;
      }
      else
      {
        String uri = paramAudioItem.uri;
        if ((uri != null) && (uri.length() > 0))
          shareText = paramAudioItem.uri;
      }
    }
    return getString(R.string.listening_to, new Object[] { shareText });
  }

  /**
   * The first step of setting a sound, run once WRITE_SETTINGS is allowed. The request type
   * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
   * type to continue with.
   */
  private void setRingtoneWithPermission(int paramRequestType, int paramTrackIndex)
  {
    this.pendingRequestType = paramRequestType;
    this.pendingTrackIndex = paramTrackIndex;
    // A result other than 0 (PERMISSION_GRANTED) means external storage may not be written yet.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When Android wants a rationale, the confirm dialog comes first, and only its OK button
      // sends the permission request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. OK requests the
            // permission with the pending type as request code, and anything else drops the
            // pending request.
            switch (paramInt)
            {
            case -1:
              ActivityCompat.requestPermissions(Audio442191.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio442191.this.pendingRequestType);
              return;
            case -2:
            default:
              Audio442191.this.pendingRequestType = -1;
              Audio442191.this.pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            // Dismissing the dialog with back or an outside touch drops the request as well.
            Audio442191.this.pendingRequestType = -1;
            Audio442191.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // With no rationale needed, the permission is requested at once. The pending pair stays set
      // until onRequestPermissionsResult clears it.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramRequestType);
      return;
    }
    // Permission is already held. Request types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION
    // and TYPE_ALARM. Passing 3 through unchanged would make getRingtoneTypeName throw on the error
    // paths of startRingtoneService. An unknown type does nothing, but it still clears the pending
    // pair.
    switch (paramRequestType)
    {
    case 1:
      startRingtoneService(paramTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      startRingtoneService(paramTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      startRingtoneService(paramTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the manager service to load Audio442191_playlist.json, passing paramLong as the
   * MAX_AGE_MILLISECS extra. onCreate and onRestart pass one day (DateUtils.DAY_IN_MILLIS).
   * onCreate passes 0 instead while the track info dialog is showing or its fetch was
   * pending. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.action.LOAD", null, this, Audio442191_PlaylistManager.class);
    localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442191_playlist.json");
    localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Fills the dialog fields for an item without tag data. With real stream data, the current song
   * follows the item title after two line separators: "Radio" and "Song" give "Radio", a blank
   * line, then "Song". null, or the instance returned by TrackMetadata.empty() (compared by
   * reference), gives just the item title and no stream block.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, TrackMetadata paramShoutcastInfo)
  {
    String shoutcastText;
    if ((paramShoutcastInfo != null) && (paramShoutcastInfo != TrackMetadata.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = paramShoutcastInfo.getSongTitle().length() > 0 ? paramAudioItem.title + lineSeparator + lineSeparator + paramShoutcastInfo.getSongTitle() : paramAudioItem.title;
      // A status of 0 reads as offline, and any other value reads as online.
      shoutcastText = new StringBuilder()
        .append(getString(paramShoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.currentListeners), Integer.valueOf(paramShoutcastInfo.uniqueListeners) })).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.peakListeners) })).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramShoutcastInfo.maxListeners) })).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramShoutcastInfo.bitrate) })).toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    // The description comes straight from the item and may be null. onPrepareDialog then hides the
    // description section.
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * Called from the fetch callbacks, possibly off the activity's thread. The task and pending item
   * are cleared at once. The posted runnable then removes the progress dialog 3, fills the fields,
   * resets the scroll and shows dialog 2.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final TrackMetadata paramShoutcastInfo)
  {
    this.currentTask = null;
    this.pendingItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio442191.this.removeDialog(3);
          Audio442191.this.fillTrackInfo(paramAudioItem, paramShoutcastInfo);
          Audio442191.this.trackInfoScrollY = 0;
          Audio442191.this.showingTrackInfo = true;
          Audio442191.this.showDialog(2);
          Audio442191.this.isNewStreamUrl(paramAudioItem.uri);
        }
      });
  }

  /**
   * Sequential mode shows the shuffle icon in the inactive colour. Shuffle mode keeps the current
   * drawable and uses the active colour. Any other mode resets the icon and tints it inactive.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int color;
      switch (paramShuffleMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveControlColor;
        break;
      case SHUFFLE:
        color = this.controlColor;
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.inactiveControlColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the screen's playlist first, shuffling it when the mode is SHUFFLE, then
   * to the service's playlist. The service list is shuffled only when its order differs from this
   * one, so a shared or already matching list is not reshuffled. The mode is then stored under
   * PLAYLIST_MODE and the toast is shown.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist localPlaylist = null;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // With no screen playlist, the service's playlist is always shuffled when the mode is
      // SHUFFLE.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.hasSameOrder(this.playlist) : true))
        localPlaylist.shuffle();
    }
    updateShuffleIcon(paramShuffleMode);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        // commit writes synchronously, so a getShuffleMode call right after this reads the new
        // value.
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK shows the repeat-one icon in
   * the active colour. ALL_TRACKS shows the plain icon, and the final setColorFilter leaves it in
   * controlColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int color;
      switch (paramRepeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveControlColor;
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.controlColor;
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = this.controlColor;
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.inactiveControlColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The order is service first, then playlist, icon, stored REPEAT_MODE and an optional toast. A
   * null or empty message shows no toast, which the options menu relies on.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getAudioPreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * The same listener handles OK and Cancel and tells them apart by the button value. Back or an
   * outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener)
      .setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * Pause is shown only when playing and the service holds this playlist. In every other case play
   * is shown.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean bool = (paramBoolean) && (isPlayingThisPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (bool)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (bool)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Returns false while the cache service is not bound, or for a null or empty uri. Otherwise it
   * checks that the file at the service's path for the uri exists on disk.
   */
  private boolean isCachedFileAvailable(String paramString)
  {
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getPath(paramString)).exists());
  }

  /**
   * A null uri is never new. When lastBadHtml is null, every non-null uri counts as new.
   */
  private boolean isNewStreamUrl(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * Saves the pending request, then asks for confirmation. OK opens the system screen for changing
   * this package's write-settings permission with request code 50, and onActivityResult picks up
   * from there.
   */
  private void requestWriteSettingsPermission(int paramRequestType, int paramTrackIndex)
  {
    this.pendingRequestType = paramRequestType;
    this.pendingTrackIndex = paramTrackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
          Audio442191.this.startActivityForResult(localIntent, 50);
          return;
        case -2:
        default:
          Audio442191.this.pendingRequestType = -1;
          Audio442191.this.pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio442191.this.pendingRequestType = -1;
        Audio442191.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands paramPlaylist to the service without losing what the service is doing. If the service
   * holds a different playlist (isSameAs false), the method returns early and the service is
   * left alone. If it holds the same playlist as a separate copy, the current track is carried
   * over. The service's own index is tried first, if it still points at the service's current
   * item. Otherwise the current item is looked up in paramPlaylist, first as an item and then by
   * uri. When nothing is found (-1), paramPlaylist keeps its own index.
   */
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        // Callers pass this.playlist, so a match against it skips the index carry-over, and only
        // the player state is copied across.
        if (!localPlaylist.matches(this.playlist))
        {
          if (!localPlaylist.isSameAs(paramPlaylist))
            return;
          int currentIndex = localPlaylist.getCurrentIndex();
          // Example: the service reports index 3, but item 3 is no longer its current item. The
          // current item is then searched for in paramPlaylist, first as an object and then by
          // uri.
          if ((currentIndex == -1) || (!AudioItem.areSame(localPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              currentIndex = paramPlaylist.indexOf(localAudioItem);
              if (currentIndex == -1)
                currentIndex = paramPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              currentIndex = -1;
            }
          }
          if (paramPlaylist.isValidIndex(currentIndex))
            paramPlaylist.setCurrentIndex(currentIndex);
        }
        paramPlaylist.playerState = this.audioService.getState();
      }
      // Reached when the service has no playlist yet, or holds this same playlist. Resetting
      // startIndex gives the new playlist a fresh set of attempts.
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * Null or empty text is ignored. One Toast (LENGTH_SHORT) is reused, and a new
   * message replaces its text.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means no colour was supplied, so controlColor becomes the toolbar theme's text colour, or
   * keeps its value when the theme has no toolbar_theme attribute. The inactive colour is a
   * secondary text colour derived from the theme and controlColor.
   */
  private void applyThemeColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    }
    else
    {
      this.controlColor = paramInt;
    }
    this.inactiveControlColor = this.controlColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.inactiveControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.controlColor);
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.controlColor);
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setTextColor(this.controlColor);
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    // Both mode indicators are tinted inactive here whatever the current mode, and updateModeIcons
    // gives them their mode colours afterwards.
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.inactiveControlColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.inactiveControlColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setTextColor(this.controlColor);
  }

  /**
   * Checks run in order: external storage mounted, playlist present, index valid, item not a live
   * stream, and, for TYPE_RINGTONE only, a telephony-capable device. Each failure shows a long
   * toast and returns. paramRingtoneType must be a RingtoneManager type, because the error
   * messages call getRingtoneTypeName, which throws on any other value.
   */
  private void startRingtoneService(int paramTrackIndex, int paramRingtoneType)
  {
    // Environment.getExternalStorageState returns "mounted" (MEDIA_MOUNTED) only when shared
    // storage can be read and written.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        if (this.playlist.isValidIndex(paramTrackIndex))
          localAudioItem = this.playlist.getItem(paramTrackIndex);
        else
          localAudioItem = null;
        if (localAudioItem != null)
        {
          // Live streams have no file to copy, so they are refused before the service is started.
          if (localAudioItem.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(paramRingtoneType) }), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (paramRingtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
          // type, and reports back with RINGTONE_SET or ERROR broadcasts.
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", paramRingtoneType);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(paramRingtoneType) }), Toast.LENGTH_LONG).show();
  }

  private void setTimeTotal(String paramString)
  {
    if (this.timeTotalView == null)
      this.timeTotalView = ((TextView)findViewById(R.id.time_total));
    if (this.timeTotalView != null)
      this.timeTotalView.setText(paramString);
  }

  /**
   * Sets the playlist's current index, but takes the item from the adapter. Without an adapter, an
   * item at that position or a service, nothing is sent. Otherwise the playlist is handed to the
   * service, and a play intent carrying TRACK_INDEX is started.
   */
  private void playTrackAt(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = null;
    if (localPlaylistAdapter != null)
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(paramInt);
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Clearing the cached title view makes setTrackTitle look it up again on the next update.
      this.trackTitleView = null;
      if (!this.audioServiceBound)
      {
        this.bindingAudioService = true;
        // Flag 1 is Context.BIND_AUTO_CREATE. Binding with the play intent makes sure the
        // connection callback refreshes the controls when the service was not bound yet.
        bindService(localIntent, this.audioServiceConnection, 1);
        return;
      }
      // Already bound, so the controls are refreshed at once and the state broadcasts keep them
      // current.
      refreshPlaybackUi();
    }
  }

  private void setTimeCurrent(String paramString)
  {
    if (this.timeCurrentView == null)
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(paramString);
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the RingtoneManager types to their labels and throws on any other value. Request type 3
   * must be turned into TYPE_ALARM before it reaches here.
   */
  private String getRingtoneTypeName(int paramInt)
  {
    int labelId;
    switch (paramInt)
    {
    case RingtoneManager.TYPE_RINGTONE:
      labelId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      labelId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      labelId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return getString(labelId);
  }

  /**
   * statusText is updated even when the title view is missing, so the saved state and later
   * comparisons still see the last title.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  /**
   * Publishes a skeleton playlist built from the path, the stored modes and this class's name as
   * the manager's current playlist. The EXPAND request then passes the four resource arrays and
   * the file name, with saving after expansion. The answer is a PLAYLIST_EXPANDED or ERROR
   * broadcast.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442191_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.path = "Audio442191/playlist_867437_245788_442191";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.ownerClassName = getClass().getName();
    Audio442191_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442191_track_files);
    localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442191_track_titles);
    localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442191_track_descriptions);
    localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442191_track_types);
    localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442191_playlist.json");
    localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    // Starts the refresh spinner, or marks it pending when the options menu has not been created
    // yet.
    updateRefreshAction();
  }

  /**
   * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
   */
  private void startCacheSync()
  {
    this.cacheSyncTask = new CacheSyncTask();
    this.cacheSyncTask.execute();
  }

  /**
   * Creates the adapter on first call, with this activity as its three listeners and the row
   * layout. Later calls only hand it the current playlist. It then resyncs the cache, scrolls back
   * to the saved first row (0 when none) and settles any pending auto-play.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio442191));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setPlaylist(this.playlist);
    }
    startCacheSync();
    // getPreferences is this activity's own file, separate from getAudioPreferences, and
    // "listIndex" is written there by saveListState.
    SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrackAt(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // With no auto-play request, the method returns here and autoPlayFirstTrack keeps its
        // value.
        if (!this.autoPlayFirstTrack)
          return;
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrackAt(0);
      }
      this.autoPlayFirstTrack = false;
    }
  }

  /**
   * The modes PLAYLIST_MODE and REPEAT_MODE live in this preferences file, apart from the
   * activity's own list position file.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE with OFF as the default name. Enum.valueOf throws on a stored name that
   * matches no constant. The playlist, service and OFF fallbacks are reached only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    Playlist.RepeatMode localRepeatMode;
    if (localSharedPreferences != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      localRepeatMode = null;
    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getRepeatMode();
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * The same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getAudioPreferences();
    Playlist.ShuffleMode localShuffleMode;
    if (localSharedPreferences != null)
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      localShuffleMode = null;
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (-1). When a playlist
   * exists it also stores the player state name and current index, all in one synchronous commit.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * True whenever the service holds the same playlist as this screen, whether it is playing,
   * paused or stopped.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * From API 23 (M) on, changing system sounds needs the WRITE_SETTINGS grant that
   * Settings.System.canWrite reports. Older releases grant it at install time.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * A missing TelephonyManager counts as telephony present. Only a phone type of
   * PHONE_TYPE_NONE rules it out, which hides the ringtone option and blocks TYPE_RINGTONE.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * With a menu item, its action view is expanded and nothing is left pending. Without one,
   * refreshInProgress is set so onCreateOptionsMenu can call this again.
   */
  private void updateRefreshAction()
  {
    boolean bool;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      bool = false;
    }
    else
    {
      // the progress is started once the menu item exists
      bool = true;
    }
    this.refreshInProgress = bool;
  }

  /**
   * Used on the Stopped broadcast to put the seek bar and current time back to zero without
   * touching the total time.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setTimeCurrent("0:00");
  }

  /**
   * Collapses the action view, if there is one, and clears the pending flag, so a later menu
   * creation does not restart the spinner.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.refreshInProgress = false;
  }

  /**
   * Always looks the seek bar up again, because onStop drops it. When the service holds this
   * playlist, the bar is enabled and, if prepared, filled with duration, position and times, and
   * polling starts while playing. Otherwise everything is reset to "no track" and the rows are
   * redrawn.
   */
  private void refreshPlaybackUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service's now-playing text is used only when the title view was never found or
          // still shows nothing useful, so a title set by broadcasts is not replaced.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getCurrentPosition();
          String str;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            str = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            str = "0:00";
          }
          setTimeCurrent(str);
          int duration = this.audioService.getDuration();
          // A duration of -1 from the service shows as "0:00".
          setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.updateProgressRunnable, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // Replaced on every refresh. Only user drags (fromUser true) seek, and only while the
        // service still holds this playlist. The time label follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
          {
            if ((paramBoolean) && (Audio442191.this.audioService != null))
            {
              if (Audio442191.this.isPlayingThisPlaylist())
                Audio442191.this.audioService.seekTo(paramInt);
              Audio442191.this.setTimeCurrent(TimeFormatter.format(paramInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramSeekBar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setTimeCurrent("0:00");
      setTimeTotal("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      // Redraws the rows so no row is still marked as playing.
      RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
      if (localAdapter != null)
        localAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Publishes the screen's playlist as the manager's current one before the SAVE request, because
   * the request carries only the file name. The answer is a PLAYLIST_SAVED or ERROR broadcast.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.action.SAVE", null, this, Audio442191_PlaylistManager.class);
    localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442191_playlist.json");
    Audio442191_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  private void startBlinking()
  {
    if (this.blinkTimer != null)
      this.blinkTimer.start();
  }

  /**
   * Does nothing until timeCurrentView has been looked up. Otherwise it stops the timer and leaves
   * the time visible whichever phase the blink was in.
   */
  void stopBlinking()
  {
    if ((this.blinkTimer != null) && (this.timeCurrentView != null))
    {
      this.blinkTimer.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both icons follow the stored preferences first, falling back to the playlist or the service.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  public final void onItemClick(int paramInt)
  {
    // Negative positions are ignored, because playTrackAt would pass them on to the playlist and
    // adapter.
    if (paramInt < 0)
      return;
    playTrackAt(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action and the item id encodes the row, which onContextItemSelected
   * reads back. Group 6 is info, 1 ringtone, 2 notification, 3 alarm and 4 share. The ringtone
   * entry also needs telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        // Only a real item gets its title as header and the info entry. A null item still gets the
        // sound and share entries under the generic header.
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationSoundEnabled)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmSoundEnabled)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareTrackEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio442191_activity_title);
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

  /**
   * The parent class names come from the activity_000_classes resource array.
   */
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
   * grant is now present and a request is pending, it moves on to the storage permission step.
   * Otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int paramRequestCode, int paramResultCode, Intent paramIntent)
  {
    if (paramRequestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1))
          setRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(paramRequestCode, paramResultCode, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and starts its current index, or 0 without a playlist.
   * Prev and next go to the service only when it holds this playlist, and otherwise move this
   * list's own index and redraw. Shuffle toggles, and repeat cycles through its modes.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null)
      return;
    int viewId = paramView.getId();
    if (viewId == R.id.play)
    {
      // Without a bound service, the play button does nothing.
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // The current index is sent as TRACK_INDEX, together with player type 0.
        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (viewId == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (viewId == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      // With the service elsewhere, only the highlighted row moves. Nothing plays until a track or
      // play is chosen.
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      // The stored mode, not the playlist field, decides the toggle, so the toast and icon follow
      // the saved preference.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (viewId == R.id.indicator_repeat)
    {
      // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
      Playlist.RepeatMode localRepeatMode = getRepeatMode();
      switch (localRepeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        return;
      default:
        return;
      }
    }
  }

  /**
   * The item id is the row index, and -1 is passed to super. The sound groups 1 to 3 go straight
   * to the storage permission step when WRITE_SETTINGS is already allowed, and otherwise ask for
   * it first. Group 4 shares, group 6 opens the info dialog, and groups 11 to 19 handle playback
   * and cache actions.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int trackIndex = paramMenuItem.getItemId();
    if (trackIndex != -1)
    {
      int groupId = paramMenuItem.getGroupId();
      if (groupId != 6)
      {
        Intent localIntent = null;
        boolean bool = false;
        // A break here, or a break outer below, ends at the return true after the group 6 branch.
        // Only the inner breaks of groups 11, 14 and 15 reach the analytics calls.
        outer: switch (groupId)
        {
        case 1:
          if (this.ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(1, trackIndex);
              return true;
            }
            requestWriteSettingsPermission(1, trackIndex);
            return true;
          }
          break;
        case 2:
          if (this.notificationSoundEnabled)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(2, trackIndex);
              return true;
            }
            requestWriteSettingsPermission(2, trackIndex);
            return true;
          }
          break;
        case 3:
          if (this.alarmSoundEnabled)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(3, trackIndex);
              return true;
            }
            requestWriteSettingsPermission(3, trackIndex);
            return true;
          }
          break;
        case 4:
          if (this.shareTrackEnabled)
          {
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(trackIndex);
              if (audioItem != null)
              {
                String shareText = getShareText(audioItem);
                // The fallback text names the app label resolved in onCreate. It is used only when
                // the share text comes back empty.
                String text = shareText.length() == 0 ? getString(R.string.listening_to, new Object[] { ColorUtils.getLabel(this, this.labelResId) }) : shareText;
                localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", text);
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
            if (localIntent != null)
            {
              startActivity(localIntent);
              return true;
            }
          }
          break;
        default:
          switch (groupId)
          {
          // Downloads a cacheable, non-live track and plays it afterwards. The play intent carries
          // the track, playlist id, manager prefix, title and a PendingIntent that reloads the
          // playlist, so the service can rebuild it if needed.
          case 11:
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(trackIndex);
              if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLive()))
              {
                // Each PendingIntent gets a fresh request code from IdGenerator, so earlier ones
                // with the same action and component are not reused or overwritten, since extras
                // do not make them distinct.
                int requestCode = IdGenerator.next();
                Playlist localPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                if (localPlaylist != null)
                  playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", localPlaylist.id);
                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442191_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty()))
                  playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                Intent loadIntent = Audio442191_PlaylistManager.buildLoadIntent(this, "Audio442191_playlist.json");
                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (localPendingIntent != null)
                {
                  // A bound cache service starts the download directly. Otherwise a DOWNLOAD
                  // intent carries the uri, the autoplay flag and the play PendingIntent.
                  if (this.audioCacheService != null)
                  {
                    this.audioCacheService.download(audioItem.uri, false, true, localPendingIntent);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", localPendingIntent);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break outer;
          // Queues a cacheable, non-live track for download without playing it, directly or
          // through a DOWNLOAD intent with AUTOPLAY false.
          case 12:
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(trackIndex);
              if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLive()))
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.queueDownload(audioItem.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break outer;
          case 13:
            // Cancelling needs a bound cache service, and there is no intent fallback.
            if ((this.playlist != null) && (this.audioCacheService != null))
            {
              AudioItem audioItem = this.playlist.getItem(trackIndex);
              if (audioItem != null)
              {
                this.audioCacheService.cancelDownload(audioItem.uri);
                return true;
              }
            }
            break outer;
          case 14:
          case 15:
            playTrackAt(trackIndex);
            break;
          // Pause (16) and stop (17) act only when the service holds this playlist and the row is
          // its current track. Both reset startIndex and auto-play first.
          case 16:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break outer;
          case 17:
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break outer;
          // On the current track, this seeks to 0 and resets the value the cache service stores
          // for the row's uri. On another row, only the stored value is reset, and only while the
          // cache service is bound. The rows are then redrawn.
          case 18:
            if ((this.audioService != null) && (this.playlist != null))
            {
              if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
              {
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                this.audioService.seekTo(0);
                if (this.audioCacheService != null)
                  this.audioCacheService.setIntValue(this.playlist.getUri(trackIndex), 0);
                bool = true;
              }
              else if (this.audioCacheService != null)
              {
                this.audioCacheService.setIntValue(this.playlist.getUri(trackIndex), 0);
                bool = true;
              }
              if (bool)
              {
                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                if (localAdapter != null)
                {
                  localAdapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break outer;
          // Removes the row's cached copy, directly or through a DELETE intent carrying the uri.
          case 19:
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(trackIndex);
              if (audioItem != null)
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.deleteFromCache(audioItem.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break outer;
          default:
            return super.onContextItemSelected(paramMenuItem);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          audioItem.type.isLive();
          // The item is kept before showDialog(3), because onPrepareDialog(3) reads pendingItem to
          // decide which fetch to run.
          this.pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(paramMenuItem);
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Set first, because onStart registers every receiver through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio442191_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      // The controls are inflated into the stub before any button lookups, so the findViewById
      // calls below can find them.
      localViewStub.setLayoutResource(R.layout.music_controls);
      // The inflated controls keep the id from their own layout.
      // onToolbarSwatchReady finds them as R.id.music_controls.
      localViewStub.setInflatedId(View.NO_ID);
      // inflate returns the inflated view, and a null result hides the stub.
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    // No null check is made, so the audio_main layout must contain the recycler view.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Resolved once, and shared by both share paths' fallback text.
    if (this.labelResId == -1)
      this.labelResId = ColorUtils.getLabelResId(this);
    boolean bool;
    if (paramBundle != null)
    {
      // bool becomes true when the dialog was showing or an info fetch was pending. That forces a
      // fresh playlist load below.
      bool = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = bool;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // A restored pending item means the progress dialog 3 was up. Its onPrepareDialog starts a
      // new fetch for it.
      if (this.pendingItem != null)
        bool = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      // The refresh flags come back so a restored screen shows the spinner and menu item as
      // before.
      this.refreshInProgress = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    Intent localIntent = getIntent();
    // A recreated screen does not play the launch intent's track again.
    if ((localIntent != null) && (paramBundle == null))
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    // Only onServiceConnected and refreshAdapter read this flag, so every launch path starts with
    // it off.
    this.autoPlayFirstTrack = false;
    // When the manager is idle, an expandable playlist is loaded from its file, and a fixed one is
    // built from the resource arrays and shown at once. When the manager is busy, the playlist
    // arrives only through a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
    if (!Audio442191_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio442191_track_types, R.array.Audio442191_track_files);
      if (this.playlistIsExpandable)
      {
        this.needRefreshAction = true;
        // A pending fetch (GettingTrackInfo) counts like a showing dialog. Either one turns the
        // one-day maximum age into 0.
        loadPlaylist((!this.showingTrackInfo) && (!bool) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio442191/playlist_867437_245788_442191";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio442191_track_files, R.array.Audio442191_track_titles, R.array.Audio442191_track_descriptions, R.array.Audio442191_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshAdapter();
      }
    }
    else
    {
      // A restored bundle already carries these flags. Only a fresh start computes them while the
      // manager is busy.
      if (paramBundle == null)
      {
        this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio442191_track_types, R.array.Audio442191_track_files);
        this.needRefreshAction = this.playlistIsExpandable;
      }
      // An expansion already running shows the spinner, or leaves it pending for the menu.
      if (Audio442191_PlaylistManager.isExpanding(this))
        updateRefreshAction();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.displayRotation = localDisplay.getRotation();
    // -1 derives the control colours from the toolbar theme. onToolbarSwatchReady may apply the
    // swatch colours later.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 is the track info dialog, and closing it by OK or cancel clears showingTrackInfo.
   * Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            Audio442191.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio442191.this.showingTrackInfo = false;
          }
        }).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          // A fetch that has not started leaves currentTask null. Cancelling then only closes the
          // dialog and keeps pendingItem.
          if (Audio442191.this.currentTask != null)
          {
            Audio442191.this.currentTask.cancel(true);
            Audio442191.this.currentTask = null;
            Audio442191.this.pendingItem = null;
            Audio442191.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default:
      return super.onCreateDialog(paramInt);
    }
  }

  /**
   * When sharing is on, the share item is always shown in the toolbar with its icon. Otherwise it
   * is removed. The refresh item stays only when needRefreshAction is set, and a refresh that
   * started before the menu existed is shown here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.refreshInProgress)
        updateRefreshAction();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * The running fetch is cancelled so its callback does not post dialogs to a destroyed activity.
   * The blink timer is stopped for the same reason.
   */
  @Override
  protected void onDestroy()
  {
    if (this.currentTask != null)
    {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    if (this.blinkTimer != null)
      this.blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Handled items return true. The shuffle items return false after acting, so super also gets
   * them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track:
      // Scrolls to the current track only when the service holds this playlist and is not stopped,
      // and shows a toast otherwise.
      if ((isPlayingThisPlaylist()) && (!this.audioService.isStopped()))
        this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
      else
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      bool = true;
      break;
    case R.id.refresh:
      // The list position is saved before the refresh, so refreshAdapter can scroll back to it
      // once the expanded playlist arrives.
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      bool = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.share:
      String shareText = "";
      // A prepared service supplies listening_to plus its now-playing text, then the current
      // item's web uri after a space. Without one, the screen's current item goes through
      // getShareText.
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          shareText = getString(R.string.listening_to, new Object[] { nowPlaying });
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasWebUri()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = getShareText(this.playlist.getCurrentItem());
      }
      String text = shareText.length() == 0 ? getString(R.string.listening_to, new Object[] { ColorUtils.getLabel(this, this.labelResId) }) : shareText;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(localIntent);
      bool = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      bool = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      bool = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      bool = true;
      break;
    default:
      bool = false;
      break;
    }
    if (!bool)
      return super.onOptionsItemSelected(paramMenuItem);
    return true;
  }

  @Override
  protected void onPause()
  {
    // The first visible row and the playlist state are saved every time the screen leaves the
    // foreground.
    super.onPause();
    saveListState();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2 fills its five sections and hides each one whose text is null or empty. Dialog 3
   * starts the fetch for pendingItem: metadata for a new live stream, an asset probe for a bundled
   * file, or a stream probe otherwise.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the text has been laid out. Scrolling at once
            // would be limited by the old content height.
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null)
            {
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio442191.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (paramInt == 3)
    {
      final AudioItem localAudioItem = this.pendingItem;
      if (localAudioItem != null)
      {
        // A live stream whose uri is not new skips the network fetch and shows the dialog with
        // empty metadata, so only the title and description appear.
        if (localAudioItem.type.isLive())
        {
          if (isNewStreamUrl(localAudioItem.uri))
          {
            this.pendingItem = localAudioItem;
            MetadataFetchTask localMetadataFetchTask = new MetadataFetchTask(new Audio442191$16(this, localAudioItem));
            this.currentTask = localMetadataFetchTask;
            localMetadataFetchTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, TrackMetadata.empty());
          return;
        }
        this.pendingItem = localAudioItem;
        TrackInfoCallback localListener = new Audio442191$17(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localListener);
          this.currentTask = localAssetInfoTask;
          try
          {
            String uri = localAudioItem.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder
            // gives "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            this.currentTask = null;
            this.pendingItem = null;
            if (this.handler != null)
              this.handler.post(new Audio442191$18(this, localAudioItem));
            return;
          }
        }
        StreamInfoTask localStreamInfoTask = new StreamInfoTask(localListener);
        this.currentTask = localStreamInfoTask;
        localStreamInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // With no pendingItem there is nothing to fetch, so the progress dialog is removed and the
      // error toast shown.
      if (this.handler != null)
        this.handler.post(new Audio442191$19(this));
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem shuffleItem = paramMenu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleChoice != null)
          shuffleChoice.setChecked(true);
      }
    }
    MenuItem repeatItem = paramMenu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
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
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * Request codes 1 to 3 are the sound types from setRingtoneWithPermission. A refusal or empty
   * result does nothing. The pending pair is cleared after every result, including codes passed to
   * super.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1:
      // grantResults[0] == 0 means the storage permission was granted. Request type 3 maps to
      // TYPE_ALARM here, as it does in setRingtoneWithPermission.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists react on restart. Status EXPANDED expands again. SAVED reloads with
   * a maximum age of one day.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistIsExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus localPlaylistStatus = Audio442191_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is captured only while the info dialog is showing, and the pending item only
   * while a fetch is pending. The other fields are always written.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.pendingItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds both services once per start and registers each receiver only if onStop removed it, then
   * redraws the controls from whatever service state is already known.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.audioServiceBound) && (!this.bindingAudioService))
    {
      this.bindingAudioService = true;
      // Binding with the START action and player type 0 (both BIND_AUTO_CREATE, flag 1) creates
      // the services if needed. The cache service is bound in the same step.
      Intent localIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.audioServiceConnection, 1);
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter audioServiceFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
      audioServiceFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter playlistManagerFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
    }
    refreshPlaybackUi();
  }

  /**
   * Stops the blink, saves an expandable playlist unless the manager is already saving or
   * expanding, and cancels the latest sync. It then unbinds both services, unregisters the
   * receivers and drops cached views, so onStart can redo everything.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    stopBlinking();
    if ((this.playlistIsExpandable) && (!Audio442191_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.audioServiceBound)
    {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.bindingAudioService = false;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  /**
   * -1 means the swatch has no background colour, so only the control colours are applied.
   * paramForegroundColor may also be -1, which makes applyThemeColors fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int paramBackgroundColor, int paramForegroundColor)
  {
    if (paramBackgroundColor != -1)
    {
      this.toolbarBackgroundColor = paramBackgroundColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.toolbarBackgroundColor);
    }
    applyThemeColors(paramForegroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(str))
        "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(str);
    }
  }

  /**
   * LOADED and EXPANDED adopt the manager's current playlist with the stored modes, sync it with
   * the service, rebuild the rows and icons, and hand it to the service when allowed. NOT_LOADED
   * falls back to expanding from resources. SAVED changes nothing, and ERROR hides the spinner
   * only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean bool = true;
      if ("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The playlist is handed over only when a service exists and holds no playlist or the same
        // one. Example: no service gives false, a service with an empty slot gives true, and a
        // service playing another list gives false.
        if ((Audio442191.this.audioService == null) || ((Audio442191.this.audioService.getPlaylist() != null) && (!Audio442191.this.audioService.getPlaylist().isSameAs(Audio442191.this.playlist))))
          bool = false;
        Playlist.RepeatMode repeatMode = Audio442191.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio442191.this.getShuffleMode();
        Playlist loadedPlaylist = Audio442191_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio442191.this.playlist = loadedPlaylist;
          Audio442191.this.playlist.repeatMode = repeatMode;
          Audio442191.this.playlist.shuffleMode = shuffleMode;
          Audio442191.this.syncServicePlaylist(Audio442191.this.playlist);
          Audio442191.this.refreshAdapter();
          Audio442191.this.updateModeIcons();
          // The loaded list is saved back at once, so the file reflects the stored modes.
          Audio442191.this.savePlaylist();
          if (bool)
          {
            Audio442191.this.audioService.setPlaylist(Audio442191.this.playlist);
            Audio442191.this.audioService.startIndex = 0;
          }
          Audio442191.this.refreshPlaybackUi();
          if ((Audio442191.this.audioService != null) && (Audio442191.this.isPlayingThisPlaylist()) && (Audio442191.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio442191.this.startBlinking();
        }
        return;
      }
      if ("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio442191.this.expandPlaylist();
        return;
      }
      if ("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio442191.this.audioService == null) || ((Audio442191.this.audioService.getPlaylist() != null) && (!Audio442191.this.audioService.getPlaylist().isSameAs(Audio442191.this.playlist))))
          bool = false;
        Playlist.RepeatMode repeatMode = Audio442191.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio442191.this.getShuffleMode();
        Playlist expandedPlaylist = Audio442191_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio442191.this.playlist = expandedPlaylist;
          Audio442191.this.playlist.repeatMode = repeatMode;
          Audio442191.this.playlist.shuffleMode = shuffleMode;
          Audio442191.this.syncServicePlaylist(Audio442191.this.playlist);
          Audio442191.this.refreshAdapter();
          Audio442191.this.updateModeIcons();
          if (bool)
          {
            Audio442191.this.audioService.setPlaylist(Audio442191.this.playlist);
            Audio442191.this.audioService.startIndex = 0;
          }
        }
        Audio442191.this.hideRefreshAction();
        return;
      }
      if ((!"com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = paramIntent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
          // otherwise.
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio442191.this.hideRefreshAction();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  /**
   * Every broadcast is ignored unless the service holds this screen's playlist, so another list's
   * playback never moves these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!Audio442191.this.isPlayingThisPlaylist())
        return;
      if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
        paramIntent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
        // STATE must name a PlaybackState constant. valueOf throws on any other value, and a
        // missing extra throws NullPointerException.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (Audio442191.this.audioService != null)
            Audio442191.this.setTrackTitle(Audio442191.this.audioService.getNowPlayingText());
          Audio442191.this.updatePlayPauseButtons(true);
          Audio442191.this.stopBlinking();
          if (Audio442191.this.seekBar != null)
            Audio442191.this.seekBar.setProgress(0);
          Audio442191.this.setTimeCurrent("0:00");
          break;
        case Stopped:
          Audio442191.this.resetProgress();
          Audio442191.this.updatePlayPauseButtons(false);
          Audio442191.this.stopBlinking();
          // Stopping blanks a real title, but leaves the no_track text in place.
          if ((Audio442191.this.statusText != null) && (!Audio442191.this.statusText.equals(Audio442191.this.getString(R.string.no_track))))
            Audio442191.this.setTrackTitle("");
          break;
        case Playing:
          Audio442191.this.refreshPlaybackUi();
          Audio442191.this.updatePlayPauseButtons(true);
          Audio442191.this.stopBlinking();
          break;
        case Paused:
          Audio442191.this.updatePlayPauseButtons(false);
          Audio442191.this.startBlinking();
          break;
        default:
          break;
        }
        // After any state change the rows are redrawn and the cache states resynced, so the
        // playing marker moves with the service.
        RecyclerView.Adapter localAdapter = Audio442191.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        Audio442191.this.startCacheSync();
        return;
      }
      if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio442191.this.seekBar != null)
        {
          int position = paramIntent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
          Audio442191.this.seekBar.setProgress(position);
          Audio442191.this.setTimeCurrent(TimeFormatter.format(position));
        }
        return;
      }
      // An empty or missing text shows no_track. A stopped service with a real title on screen
      // gets a blank title, so stale text does not come back after Stopped.
      if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = paramIntent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio442191.this.audioService != null) && (Audio442191.this.audioService.getState() == AudioService.PlaybackState.Stopped)
            && (Audio442191.this.statusText != null) && (!Audio442191.this.statusText.equals(Audio442191.this.getString(R.string.no_track))))
            text = "";
        }
        else
        {
          text = Audio442191.this.getString(R.string.no_track);
        }
        Audio442191.this.setTrackTitle(text);
        return;
      }
      if ((!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action))
        && ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)))
      {
        String message = paramIntent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
        if (message != null)
          Audio442191.this.setTrackTitle(message);
      }
    }
  }

  /**
   * Runs off the UI thread and walks every playlist row. It clears the cached flag when caching is
   * off or the file is gone, and turns DOWNLOADED entries into cached ones or NONE. It re-queues
   * QUEUED entries under auto-download, marks PLAYING or STREAMING rows that are not current as
   * STOPPED, and gives the current row its live state. The result says whether anything changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = Audio442191.this.playlist;
      boolean bool = false;
      if ((localPlaylist != null) && (Audio442191.this.audioCacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (Audio442191.this.audioService != null)
        {
          boolean samePlaylist = Audio442191.this.playlist.isSameAs(Audio442191.this.audioService.getPlaylist());
          // When the service plays another playlist, samePlaylist is false. The current-track branch
          // below is then skipped for every item, and the STOPPED rule applies to all of them.
          AudioItem currentItem = samePlaylist ? Audio442191.this.audioService.getCurrentItem() : AudioItem.empty();
          int count = Audio442191.this.playlist.size();
          // The loop checks isCancelled before each row, so onStop's cancel ends it within one
          // item.
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem audioItem = Audio442191.this.playlist.getItem(index);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (Audio442191.this.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = Audio442191.this.audioCacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  // Example: a cached entry with caching disabled, or with its file deleted, is
                  // marked not cached, and the row is redrawn.
                  if (!((cacheEnabled) && (Audio442191.this.isCachedFileAvailable(uri))))
                  {
                    Audio442191.this.audioCacheService.setCached(uri, false);
                    bool = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheEnabled) && (Audio442191.this.isCachedFileAvailable(uri)))
                    Audio442191.this.audioCacheService.setCached(uri, true);
                  else
                    Audio442191.this.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  bool = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  // Only cacheable, non-live items are queued again.
                  if ((audioItem.isCacheable()) && (!audioItem.type.isLive()))
                    Audio442191.this.audioCacheService.queueDownload(audioItem.uri);
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  Audio442191.this.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  bool = true;
                }
              }
              if ((samePlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (Audio442191.this.audioService.isPlaying())
                {
                  if (Audio442191.this.audioService.isStreaming())
                    newState = CacheItem.CacheState.STREAMING;
                  else
                    newState = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  // A current track that is neither playing nor paused, such as one stopped or
                  // preparing, keeps its stored state.
                  if (!Audio442191.this.audioService.isPaused())
                    continue;
                  newState = CacheItem.CacheState.PAUSED;
                }
                Audio442191.this.audioCacheService.setState(uri, newState);
                bool = true;
              }
            }
          }
        }
        else
        {
          // With no service bound, only the cached flag and DOWNLOADED entries are reconciled, and
          // play states are left as stored.
          int count = Audio442191.this.playlist.size();
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem audioItem = Audio442191.this.playlist.getItem(index);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (Audio442191.this.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = Audio442191.this.audioCacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if ((cacheEnabled) && (Audio442191.this.isCachedFileAvailable(uri)))
                    continue;
                  Audio442191.this.audioCacheService.setCached(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((cacheEnabled) && (Audio442191.this.isCachedFileAvailable(uri)))
                    Audio442191.this.audioCacheService.setCached(uri, true);
                  else
                    Audio442191.this.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                bool = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(bool);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // Rows are redrawn only when the task was not cancelled and something changed.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (Audio442191.this.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = Audio442191.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
