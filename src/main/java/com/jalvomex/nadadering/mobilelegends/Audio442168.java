/*
 * Runs a screen that lists an audio playlist above a player bar and drives playback through a
 * bound playback service and a bound audio cache service. The playlist comes from one of two
 * places: it is built directly from resource arrays, or a playlist manager service loads it from a
 * saved file and, failing that, expands it; the manager reports back through local broadcasts. The
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers take the manager's current playlist, sync it into
 * the playback service and refresh the list. onStart binds both services and registers three
 * receivers, and onStop undoes each of these steps, so the two must stay paired. Most player-bar
 * updates are gated on isCurrentPlaylistPlaying, and ringtone actions reuse context-menu group ids
 * as permission request codes.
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

public class Audio442168 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * One checker shared by every instance of this activity; isParentReachable passes it this
   * activity together with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Names the SharedPreferences file that getAudioPrefs opens. It holds the repeat and shuffle
   * modes, while the list position and player state go to the activity's own getPreferences file.
   */
  private static final String LISTENER_PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.AudioActivity";

  /**
   * Read in onCreate only on a fresh launch, with -1 meaning no specific track. A non-negative
   * value is a playlist position that is played once the service and playlist are both ready.
   */
  private static final String INTENT_EXTRA_AUTO_PLAY_TRACK          = "AutoPlayTrack";
  private static final String INTENT_EXTRA_ONLY_FROM_NOTIFICATION = "fromNotification";

  /* Ringtone operation codes, also used as context menu groups and permission request codes */
  private static final int SET_RINGTONE          = 1;
  private static final int SET_NOTIFICATION      = 2;
  private static final int SET_ALARM             = 3;
  /**
   * SHARE_TRACK is only a context-menu group. It is never passed to setTrackAsSoundWithPermission,
   * so it never arrives as a permission request code.
   */
  private static final int SHARE_TRACK           = 4;

  /* Dialog IDs */
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Passed to showDialog and removeDialog and dispatched in onCreateDialog and onPrepareDialog.
   * These numbers form their own id space, so the value 2 here does not collide with
   * SET_NOTIFICATION.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * The same file name goes into the load, expand and save intents and into createLoadIntent, so
   * all four operate on a single saved playlist file.
   */
  private static final String DATA_PLAYLIST_SOURCE_FILE = "Audio442168_playlist.json";

  /**
   * -1 means the label resource has not been looked up yet; onCreate resolves it once. The share
   * actions use the label as fallback text when there is nothing to say about a track.
   */
  int labelResId = -1;

  /* State variables */
  private boolean retainingInstance;

  /* Receiver we use to handle intents broadcast by AudioService */
  private AudioServiceReceiver audioServiceReceiver;

  /* Receiver we use to know when a ringtone has been set */
  private SetRingtoneReceiver  setRingtoneReceiver;

  /* Dialog data */
  private View   trackInfoView;
  /**
   * The vertical scroll offset of the track-info dialog. onSaveInstanceState captures it from the
   * live ScrollView, showTrackInfo resets it to 0 for a new track, and onPrepareDialog applies it
   * when the description is shown.
   */
  int            trackInfoScrollY;
  /**
   * The text fields below are filled by fillTrackInfo and read by onPrepareDialog. They go into
   * the bundle so the dialog can be refilled after recreation without fetching again.
   * fillTrackInfo sets album, artist and year to empty strings in both of its branches.
   */
  String         trackInfoTitle;
  String         trackInfoAlbum;
  String         trackInfoArtist;
  String         trackInfoYear;
  String         trackInfoShoutcast;
  String         trackInfoDescription;
  /**
   * The item whose track info is being fetched. It must be set before
   * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog starts the fetch from it.
   * Because it is saved as a parcelable, a fetch that is still in progress is started again after
   * recreation.
   */
  AudioItem      pendingItem;

  /* When we're getting track info, we use a task */
  TrackInfoTask  metadataTask;

  /**
   * hasNewHtml treats a uri equal to this value as not new, and a live track with that uri then
   * skips the metadata fetch. The value is carried across recreation under the "LastBad7Html" key.
   */
  volatile String lastErrorHtml;
  /**
   * Together with the next field, this holds the requested operation (SET_RINGTONE..SET_ALARM) and
   * the playlist position while the permission dialogs and the system screens are open. -1 means
   * nothing is pending, and every exit path resets both fields to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;

  /**
   * Decided in onCreate by Playlist.isExpandable and kept in the bundle. When true, the playlist
   * goes through the manager service: it is loaded or expanded there, saved in onStop and reloaded
   * in onRestart. When false, it is built locally from the resource arrays.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the playlist and the service are available. A
   * non-negative autoPlayTrack takes priority over it, and both are cleared after one use.
   */
  private boolean pendingPlayFirst;

  /* Audio Playlist shown by this activity */
  private Playlist         playlist;

  /* Audio service we're currently bound to */
  private AudioService audioService;

  /* Toolbar color */
  private int toolbarColor;

  /* Receiver we use to be notified about changes refreshing the playlist */
  private PlaylistManagerReceiver playlistManagerReceiver;

  /* Local broadcast manager used to register the receivers */
  private LocalBroadcastManager localBroadcastManager;

  protected RecyclerView recyclerView;

  /* LayoutManager for the RecyclerView */
  protected LinearLayoutManager layoutManager;

  /* "Refresh" menu item shown in the toolbar */
  private MenuItem refreshMenuItem;

  /* Status of the "refresh" button */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It is set for expandable playlists and
   * carried across recreation.
   */
  private boolean needRefreshAction;

  /* Status text shown in the player bar */
  private String statusText;

  /* Index of specific track we should start (or -1) */
  private int autoPlayTrack = -1;

  /* Rotation of the display when the activity was created */
  private int lastRotation = -1;

  /* Whether we're showing the dialog showing track info */
  boolean showingTrackInfo;

  /**
   * Set to null when the cache connection drops.
   */
  private CacheBinding cacheHelper;
  private boolean cacheBound;
  /**
   * Non-null once the cache connection has delivered the service. While it is null, download,
   * download-and-play and delete fall back to startService intents, and CacheSyncTask does
   * nothing.
   */
  private AudioCacheService audioCacheService;
  /**
   * Holds only the most recently started sync task, which onStop cancels. startCacheSync replaces
   * this reference each time it runs.
   */
  private CacheSyncTask cacheTask;

  /**
   * onStart binds only when both flags are false. serviceBinding is set as soon as a bind is
   * requested, and only onStop clears it together with serviceBound, so at most one bind request
   * is made per start.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Created on the thread that builds the activity. The track-info callbacks use it to move their
   * results onto that thread before touching dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * The view fields below are looked up lazily by id. seekBar and trackTitleView are set to null
   * in onStop, and trackTitleView also in playTrack, so they are fetched again on next use.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;

  /**
   * Feature switches read by onCreateContextMenu and onContextItemSelected; each ringtone-type
   * action checks its own switch again before it runs.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareOnToolbar = true;

  /**
   * applyThemeColors, which onCreate calls, reassigns inactiveColor on every call. It reassigns
   * activeColor unless no toolbar color is given and the theme has no toolbar theme.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a quick run of mode changes replaces the visible text
   * instead of queueing several toasts.
   */
  private Toast toast = null;

  private boolean blinkVisible = false;

  /**
   * Each tick flips the elapsed-time view between visible and invisible, which makes it blink
   * while playback is paused. stopBlinking stops the timer and leaves the view visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Returns "audio_event". It is called next to getActivityTitleForAnalytics at the points counted
   * as user events.
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the text we share for a track
   *
   * @param track AudioItem we will show
   *
   * @return Descriptive track text
   */
  private String getNowPlayingText(AudioItem track) {
    String text = "";

    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        /* Add album / artist / year information in parentheses */
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";

          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist){
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }

        // For a track with a web uri, the uri follows the title after one space, so the shared
        // text contains a playable address.
        if (track.hasWebUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += track.uri;
        }
        text = title;
      } else {
        // With no title, the uri alone is used; with neither, the text stays empty.
        String uriString = track.uri;
        if (uriString != null && uriString.length() > 0) {
          text = track.uri;
        }
      }
    }

    // The text always goes through the listening_to format string, even when it is empty.
    return getString(R.string.listening_to, text);
  }

  /**
   * Asks for permission to write to external storage (if needed), and then sets the track as ringtone,
   * notification sound or alarm sound.
   *
   * @param which SET_RINGTONE, SET_NOTIFICATION or SET_ALARM
   * @param position Index of the track in the playlist
   */
  private void setTrackAsSoundWithPermission(int which, int position) {
    // Stored before the permission check, because the rationale dialog and
    // onRequestPermissionsResult read these fields later, after this method has returned.
    pendingRequestCode = which;
    pendingRequestArg = position;

    if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // The explanation dialog is shown only when the system says a rationale is needed; otherwise
      // the permission is requested straight away.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                /* Proceed */
                ActivityCompat.requestPermissions(Audio442168.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;

              default:
              case DialogInterface.BUTTON_NEGATIVE:
                /* Cancel. Do not set the ringtone */
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            /* Cancelled. Do not set the ringtone */
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(Audio442168.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
      }
      // Returns with the pending values still set; onRequestPermissionsResult or the dialog's
      // cancel paths reset them.
      return;
    }

    // A which value outside the three sound types starts nothing, but it still falls through to
    // the reset below.
    switch (which) {
      case SET_RINGTONE:
        startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
        break;

      case SET_NOTIFICATION:
        startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case SET_ALARM:
        startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
        break;
    }

    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * Loads the playlist
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    /* Load the playlist */
    Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.action.LOAD", null, this, Audio442168_PlaylistManager.class);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", DATA_PLAYLIST_SOURCE_FILE);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Fills in the track info shown in the dialog
   *
   * @param metadata TrackMetadata fetched. Can be TrackMetadata.empty() or null
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutCastInfo = "";

    // empty() is compared by identity, so the shared sentinel instance takes the plain-title
    // branch just like null.
    if (metadata != null && metadata != TrackMetadata.empty())  {
      final String endl = System.getProperty("line.separator");

      // Example: item title "Radio One" with stream song "Tune" gives "Radio One", two line
      // separators, then "Tune"; an empty stream song title leaves just "Radio One".
      trackInfoTitle = (metadata.getSongTitle().length() > 0)? item.title + endl + endl + metadata.getSongTitle() : item.title;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";

      // A metadata status other than 0 is reported as online; 0 is reported as offline.
      String status = getString((metadata.status != 0)? R.string.metadata_status_online : R.string.metadata_status_offline);

      // The listener counts and bitrate fill their own format strings, one line each, for the
      // stream section of the dialog.
      shoutCastInfo =
              status + endl +
              getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endl +
              getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endl +
              getString(R.string.metadata_max_listeners, metadata.maxListeners) + endl +
              getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
    }

    trackInfoShoutcast = shoutCastInfo;
    trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    /* Clear callback data */
    metadataTask = null;
    pendingItem = null;

    /* This callback may be made in the context of a different thread, so use the Handler */
    if (handler != null) {
      // Track-info callbacks may come from a worker thread. Posting to the handler keeps the
      // dialog calls on the thread that created the activity.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Updates the current state of the shuffle button.
   *
   * @param mode ShuffleMode to show
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    // SEQUENTIAL and unknown modes restore the plain shuffle icon in the inactive color. SHUFFLE
    // keeps the current drawable and only switches it to the active color.
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      int color;

      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;

        case SHUFFLE:
          color = activeColor;
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
    if (playlist != null) {
      // The local playlist is reordered first. The service's playlist is shuffled only when its
      // order differs from the local one, or when there is no local playlist. If both references
      // point to one object, hasSameOrder holds and the object is not shuffled a second time.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist playingPlaylist = null;

    if (audioService != null) {
      playingPlaylist = audioService.getPlaylist();
    }
    if (playingPlaylist != null) {
      playingPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!playingPlaylist.hasSameOrder(playlist)) {
            playingPlaylist.shuffle();
          }
        } else {
          playingPlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);

    /* Write the playlist mode to the preferences */
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
        editor.commit();
      }
    }

    /* Say something to the user */
    if (status != null && status.length() > 0) {
      showToast(status);
    }
  }

  /**
   * Updates the current state of the repeat button.
   *
   * @param mode RepeatMode to show
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    // Example: ONE_TRACK shows the repeat-one icon in the active color; OFF shows the plain icon
    // in the inactive color. For ALL_TRACKS, the filter set at the end of the switch replaces the
    // primary-color filter.
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatButton != null) {
      int color = inactiveColor;

      /* Set image and color */
      switch (mode) {
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;

        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String status) {
    // The service takes the mode first so the track it is playing follows it at once, then the
    // local copy is updated. The mode is also persisted, so getRepeatMode returns it afterwards.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    /* Write the repeat mode to the preferences */
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    /* Say something to the user */
    if (status != null && status.length() > 0) {
      showToast(status);
    }
  }

  /**
   * One click listener serves both buttons; it tells them apart by the button constant it
   * receives. Dismissing the dialog by other means goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clicker, DialogInterface.OnCancelListener canceller) {
    android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, clicker)
                    .setNegativeButton(android.R.string.cancel, clicker)
                    .setOnCancelListener(canceller);

    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  private void updatePlayPauseButtons(boolean active) {

    // A true argument shows the pause button only when this screen's playlist is the one the
    // service holds. Example: if the service is playing another screen's playlist, the play button
    // stays visible here.
    if (active && isCurrentPlaylistPlaying()) {
      active = true;
    } else {
      active = false;
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (active) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (active) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns false when the cache service is not bound or the uri is empty. Otherwise it checks
   * whether the file at the path given by the cache service exists on disk.
   */
  private boolean hasCacheFile(String uri) {
    boolean haveFile = false;

    if (audioCacheService != null) {
      if (uri != null && uri.length() > 0) {
        /* Look for the actual file */
        String filename = audioCacheService.getPath(uri);
        File audioFile = new File(filename);

        if (audioFile.exists()) {
          haveFile = true;
        }
      }
    }

    return haveFile;
  }

  /**
   * Returns true for any non-null uri other than lastErrorHtml; a null uri gives false.
   */
  private boolean hasNewHtml(String uri) {
    return uri != null && !uri.equals(lastErrorHtml);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receiver that gets notified when the playlist manager has loaded, expanded or saved the
   * playlist, or failed to do so.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist field is replaced, so the comparison uses the old
        // playlist. It is true when the service exists and either has no playlist or has one with
        // the same identity.
        boolean serviceHasCurrentPlaylist = true;

        if (audioService == null) {
          serviceHasCurrentPlaylist = false;
        } else {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
            serviceHasCurrentPlaylist = false;
          }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager publishes its result through a static current playlist instead of the
        // intent. That is why this handler reads getCurrentPlaylist and does not parse extras.
        Playlist newPlaylist = Audio442168_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;

          // The stored preferences override whatever modes the loaded file carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          /* Storing playlist for later persistence after closing the activity. */
          savePlaylist();
          // Only a service that was on this screen's playlist, or had none, is switched to the new
          // instance. A service playing another playlist is left alone, and syncPlaylist makes the
          // same choice.
          if (serviceHasCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlayerUi();
          // Starts the blinking again for a paused track, because onStop stopped it.
          if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else if ("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        /* No saved playlist to load, expand it from the resources */
        expandPlaylist();
      } else if ("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the LOADED branch, except that it neither saves nor refreshes the player
        // bar. The expand request was sent with SAVE_AFTER_EXPANDING set, so the manager saves the
        // result itself.
        boolean serviceHasCurrentPlaylist = true;

        if (audioService == null) {
          serviceHasCurrentPlaylist = false;
        } else {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
            serviceHasCurrentPlaylist = false;
          }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio442168_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (serviceHasCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        /* Done with refresh */
        stopRefreshAnimation();
      } else if ("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status is converted with PlaylistStatus.valueOf, which throws on a name it does not
        // know. Only an expansion error ends the refresh animation.
        String status = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus state = PlaylistStatus.valueOf(status);
          switch (state) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              /* Done with refresh */
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Handles state changes and errors broadcast by the playback service
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored while this screen's playlist is not the service's, so another
      // screen's playback never changes this player bar.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
        // The state name goes through PlaybackState.valueOf, which throws if the extra is missing
        // or unknown.
        String stateName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
        intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

        /* Handle state changes by updating this activity */
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // A track being prepared resets the bar to 0:00, shows the new title and presents the
          // pause button, because updatePlayPauseButtons(true) runs while this playlist is
          // current.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();

            // On stop, the title is blanked unless it already shows the no-track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;

          default:
            break;
        }
        // Every state change redraws the rows, so per-row indicators follow the player, and then
        // reconciles cache states with a new CacheSyncTask.
        RecyclerView.Adapter slowAdapter = recyclerView.getAdapter();
        if (slowAdapter != null) {
          slowAdapter.notifyDataSetChanged();
        }
        startCacheSync();
      } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same units as the SeekBar maximum, which refreshPlayerUi takes
          // from getDuration, and the same TimeFormatter turns it into the elapsed-time text.
          int newPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);

          seekBar.setProgress(newPosition);
          setCurrentTimeText(TimeFormatter.format(newPosition));
        }
      } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
        // Example: "Song A" while the service is stopped and the title shows something other than
        // no_track becomes ""; a null or empty name becomes the no-track text.
        if (newName != null && newName.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            /* Stopped: clear the title */
            newName = "";
          }
        } else {
          newName = getString(R.string.no_track);
        }
        setTrackTitle(newName);
      } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
        /* Now playing item has changed */
      } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
        // Error messages from the service replace the track title until the next title change.
        String message = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Brings the cache state of the playlist items in line with the files and the player state
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by startCacheSync before execute. doInBackground reads the activity's fields from a
     * background thread, and onPostExecute uses the activity's views on the UI thread.
     */
    Audio442168 activity;


    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean doUpdate = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoCache = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // isCurrent decides which rows may show playing states. Without the service's playlist,
          // only file reconciliation applies.
          boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          /* Without the playing playlist, no item counts as the current one */
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;
              boolean sameUri = item.isSameAs(currentItem);

              // Only uris the cache service already knows are reconciled; other rows are skipped
              // here, apart from the current-item check further down.
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                // Example: an item flagged cached whose file was deleted, or any cached item while
                // caching is disabled, is flagged not cached.
                if (cacheItem.cached) {
                  boolean haveFile = cacheEnabled && activity.hasCacheFile(uri);

                  if (!haveFile) {
                    /* File is gone, mark as not downloaded */
                    activity.audioCacheService.setCached(uri, false);
                    doUpdate = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean haveFile = cacheEnabled && activity.hasCacheFile(uri);

                  if (haveFile) {
                    /* Mark item as downloaded */
                    activity.audioCacheService.setCached(uri, true);
                  } else {
                    /* Item is no longer on disk */
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  doUpdate = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // Queued items are handed to the downloader only when auto-download is on and the
                // item is cacheable and not a live stream.
                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !(item.type.isLive())) {
                    /* Actually queue the download now */
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        && !(isCurrent && sameUri)) {
                  /* The item is not playing, drop it back to STOPPED */
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  doUpdate = true;
                }
              }
              // The current item gets its state straight from the service, whether or not the
              // cache service knew its uri.
              if (isCurrent && sameUri) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                  doUpdate = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  doUpdate = true;
                }
              }
            }
          }
        } else {
          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;

              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                if (cacheItem.cached) {
                  boolean haveFile = cacheEnabled && activity.hasCacheFile(uri);

                  if (!haveFile) {
                    activity.audioCacheService.setCached(uri, false);
                    doUpdate = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean haveFile = cacheEnabled && activity.hasCacheFile(uri);

                  if (haveFile) {
                    activity.audioCacheService.setCached(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  doUpdate = true;
                }
              }
            }
          }
        }
      }

      // The flag tells onPostExecute whether any row changed.
      return new Boolean(doUpdate);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Runs on the UI thread and redraws the list only when the background pass changed
      // something.
      boolean updateAdapter = ((Boolean) result).booleanValue();
      if (!isCancelled()) {
        if (updateAdapter && activity.recyclerView != null) {
          RecyclerView.Adapter slowAdapter = activity.recyclerView.getAdapter();
          if (slowAdapter != null) {
            slowAdapter.notifyDataSetChanged();
          }
        }
      }
    }
  }


  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The service comes from the binder's reference. The null checks below allow for that
      // reference yielding null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      /* Fill the player views with data from the service */
      refreshPlayerUi();

      if (audioService != null) {
        if (isCurrentPlaylistPlaying()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }

      /* Sync the playlist with the service */
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            /* Same Playlist. Audio service has the current playlist, use it */
            playlist = servicePlaylist;

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          /* Audio service doesn't have a playlist, give it ours */
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // An explicit track index from the launch intent wins over pendingPlayFirst. As in
        // refreshPlaylistView, it starts only when the service is stopped or paused on another
        // playlist. Both are cleared here, so refreshPlaylistView does not start the track again.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingPlayFirst = false;
        } else if (pendingPlayFirst) {
          // Fallback start of the first track when no explicit index was requested.
          playTrack(0);
          pendingPlayFirst = false;
        }
      }

      // The icons are drawn from the stored preferences now that the service state is known.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection =  new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;

      // useCache runs before mergeCache, and the sync pass starts only after both, now that
      // audioCacheService is available.
      audioCacheService.useCache("audio_cache.dat");
      audioCacheService.mergeCache("Audio442168_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // audioCacheService keeps its last value here; only the flag and the helper are cleared.
      cacheHelper = null;
    }};

  /**
   * Stops the progress indicator of the refresh menu item, if any.
   */
  private void stopRefreshAnimation() {
    // Collapsing the action view ends the progress shown in the refresh item. Clearing the flag
    // stops onCreateOptionsMenu from starting it again.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The first three keys go to the activity's getPreferences file through savePlaybackState. The
   * repeat and shuffle keys go to the getAudioPrefs file and store enum names.
   */
  private static final String PREF_KEY_LIST_INDEX         = "listIndex";
  private static final String PREF_KEY_PLAYER_STATE       = "playerState";
  private static final String PREF_KEY_CURRENT_TRACK      = "currentTrack";
  private static final String PREF_KEY_REPEAT_MODE        = "REPEAT_MODE";
  private static final String PREF_KEY_SHUFFLE_MODE       = "PLAYLIST_MODE";

  /**
   * Refreshes the player controls
   */
  private void refreshPlayerUi() {
    // The SeekBar is looked up again on each call, because onStop clears the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // The service title is pulled in only when no title view is cached yet or the bar shows
          // no title, so an error message set by the receiver is not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          /* Set the progress indicator */
          int seconds = audioService.getCurrentPosition();
          // A position or duration of -1 counts as unknown and is shown as 0:00.
          if (seconds != -1) {
            seekBar.setProgress(seconds);
            /* Set the formatted elapsed time in the TextView */
            setCurrentTimeText(TimeFormatter.format(seconds));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          /* Update the UI */
          if (audioService.isPlaying()) {
            // Starts the once-per-second progress loop; it keeps going only while the service
            // reports playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Installed on each refresh. A drag seeks the service only while this playlist is the
        // playing one, but the elapsed-time text follows the drag whenever the service is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                /* Update the value in the player and the UI */
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        // When this screen's playlist is not playing, the bar is reset to a disabled no-track
        // state and the rows are redrawn to drop the now-playing marker.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        /* Clear now playing indicator */
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Reschedules itself every 1000 ms while the service is playing. It ends once playback
      // stops, or when seekBar is null after onStop.
      if (audioService != null) {
        if (seekBar != null) {
          /* Update the SeekBar and set the formatted elapsed time */
          int seconds = audioService.getCurrentPosition();

          if (seconds != -1) {
            seekBar.setProgress(seconds);
            setCurrentTimeText(TimeFormatter.format(seconds));
          } else {
            seekBar.setProgress(seconds);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            /* Update the UI once per second */
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }};

  private void expandPlaylist() {
    Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442168_PlaylistManager.class);

    // The skeleton playlist (path, source, modes, owner) becomes the manager's current playlist
    // before the EXPAND request starts. The manager then fills it from the resource array ids
    // passed as extras.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio442168/playlist_867437_245788_442168";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio442168_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442168_track_files);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442168_track_titles);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442168_track_descriptions);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442168_track_types);

    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", DATA_PLAYLIST_SOURCE_FILE);
    // Asks the manager to save the expanded list to the same file that loadPlaylist reads.
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    /* Show the refresh indicator */
    startRefreshAnimation();
  }

  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();

        // The service's playlist is compared with the playlist field, which still holds the
        // previous list, not with newPlaylist. When they match, the index is not carried over and
        // only the player state is copied.
        if (!servicePlaylist.matches(playlist)) {
          /* Only a playlist with the same ID can take over the service's current track */
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            // Returning here leaves the service on its own playlist. The startIndex reset and
            // setPlaylist calls at the end are skipped in this case.
            return;
          }

          int oldCurrent = servicePlaylist.getCurrentIndex();
          int newCurrent = -1;
          AudioItem item;

          /* Keep the old index if it still points to the playing item */
          if (oldCurrent != -1 && AudioItem.areSame(servicePlaylist.getItem(oldCurrent), audioService.getCurrentItem())) {
            newCurrent = oldCurrent;
          } else {
            item = audioService.getCurrentItem();
            if (item != null) {
              newCurrent = newPlaylist.indexOf(item);
              if (newCurrent == -1) {
                /* The item may have changed. Try by URL */
                newCurrent = newPlaylist.indexOfUri(item.uri);
              }
            }
          }
          if (newPlaylist.isValidIndex(newCurrent)) {
            newPlaylist.setCurrentIndex(newCurrent);
          }
        }

        /* Carry the playback state over to the new playlist */
        newPlaylist.playerState = audioService.getState();
      }

      /* Set the input Playlist as the new Playlist for the service */
      audioService.setPlaylist(newPlaylist);
      // Every hand-over of a playlist to the service resets its start index. The other
      // hand-overs in this class do the same.
      audioService.startIndex = 0;
    }
  }

  private void showToast(String message) {
    // Empty or null messages are ignored. Otherwise the one shared Toast gets the new text and is
    // shown again.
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


  private void applyThemeColors(int toolbarColor) {
    int themeId;

    // -1 means no toolbar swatch color. The active color then comes from the toolbar theme's text
    // color, and if there is no such theme the previous activeColor is kept.
    if (toolbarColor == -1) {
      themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      /* Adapt to the "active" color we should use for stuff like the play / pause button */
      activeColor = toolbarColor;
    }

    /* Determine the color for items that are off */
    inactiveColor = activeColor;

    themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Calls the SetRingtone service to set the selected track in the playlist as a sound
   *
   * @param position Index of the track in the playlist
   * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
   */
  private void startSetRingtoneService(int position, int type) {
    // Checks run in this order: external storage is mounted, a playlist exists, the position is
    // valid, the item is not a live stream, and, for ringtones only, the device has telephony.
    // Each failed check shows its own toast. On success, SetRingtoneService receives the item, the
    // playlist folder and the sound type.
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position)? playlist.getItem(position) : null;

        if (item != null) {
          /* Live streams can't be set as a sound */
          if (item.type.isLive()) {

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
          }
          else {
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              /* Set the ringtone asynchronously */
              Intent intent = new Intent(this, SetRingtoneService.class);

              intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns a string naming the type of sound that can be set.
   *
   *  @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
   *  @return The name of the sound type
   */
  private String getSoundTypeLabel(int type) {
    // Accepts only the three RingtoneManager types used in this class and throws
    // IllegalArgumentException for anything else.
    String label;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return label;
  }

  @Override
  public final void onItemClick(int id) {
    // Negative positions are ignored; any other position goes to playTrack.
    if (id < 0) {
      /* Invalid item */
      return;
    }

    playTrack(id);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int id) {
    if (playlist != null && playlist.isValidIndex(id)) {
      AudioItem track = playlist.getItem(id);

      if (track != null) {
        menu.setHeaderTitle(track.title);

        menu.add(6, id, 0, R.string.audio_context_menu_track_info);

      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(SET_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(SET_NOTIFICATION, id, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(SET_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(SHARE_TRACK, id, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio442168_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Plays the track at the given position
   */
  private void playTrack(int position) {
    if (playlist != null) {
      // The local current index is moved first, so the service starts from the same position once
      // it receives the playlist.
      playlist.setCurrentIndex(position);
    }

    /* Check that the item is valid before starting the service */
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The adapter, not the playlist, confirms that the position holds an item; a null adapter or
    // item starts nothing.
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if (item != null) {
      /* Start the service */
      if (audioService != null) {
        // The service takes this playlist with startIndex 0 and auto-play off, and then receives
        // the play action with the chosen position as TRACK_INDEX.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
        startService(intent);

        /* Clear cached text view pointer */
        trackTitleView = null;

        /* Bind, just to get the connection */
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          /* Already bound */
          refreshPlayerUi();
        }

      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Items with no id go straight to the superclass.
    if (id != -1) {
      int groupId = item.getGroupId();

      // Group 6 is the track-info entry added by onCreateContextMenu. It returns before the
      // switch, so it is never counted as an event.
      if (groupId == 6) {
        /* Track info */
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);

          if (audioItem != null) {
            audioItem.type.isLive();
            /* Save the current item and fetch its track info */
            pendingItem = audioItem;
            // pendingItem is set first, because onPrepareDialog reads it to pick and start the
            // fetch.
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;
      }

      /* Whether the action is counted for analytics */
      boolean countEvent = false;
      Intent intent = null;

      switch (groupId) {
        case SET_RINGTONE:
          if (ringtoneEnabled) {
            // System settings write access is checked before storage. Without it, the user is sent
            // to the system settings screen, and onActivityResult for request 50 resumes at
            // setTrackAsSoundWithPermission.
            if (canWriteSettings()) {
              setTrackAsSoundWithPermission(SET_RINGTONE, id);
            } else {
              requestWriteSettingsPermission(SET_RINGTONE, id);
            }
          }
          break;

        case SET_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setTrackAsSoundWithPermission(SET_NOTIFICATION, id);
            } else {
              requestWriteSettingsPermission(SET_NOTIFICATION, id);
            }
          }
          break;

        case SET_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setTrackAsSoundWithPermission(SET_ALARM, id);
            } else {
              requestWriteSettingsPermission(SET_ALARM, id);
            }
          }
          break;

        case SHARE_TRACK:
          if (shareEnabled) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);

              if (audioItem != null) {
                String nowPlaying = getNowPlayingText(audioItem);
                // Falls back to the screen's label when the track gives no text.
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              /* Let the user select how to share it */
              startActivity(intent);
            }
          }
          break;

        case 11:
          /* Download the track, and play it when done */
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null && audioItem.isCacheable() && !(audioItem.type.isLive())) {
              // Two separate request codes from IdGenerator keep the autoplay PendingIntent and
              // the playlist-load PendingIntent from matching each other.
              int requestId = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;

              // The play intent carries what the playback service needs to find the track later:
              // its index, the playlist id, the manager prefix, the title, and a PendingIntent
              // that loads the playlist file.
              Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442168_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
              }
              Intent loadIntent = Audio442168_PlaylistManager.createLoadIntent(this, DATA_PLAYLIST_SOURCE_FILE);
              playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

              if (autoplayIntent != null) {
                // With the cache service bound, the download starts through a direct call.
                // Otherwise a DOWNLOAD intent with AUTOPLAY set and the autoplay PendingIntent
                // starts the service.
                if (audioCacheService != null) {
                  /* Cache service is bound, start the download directly */
                  audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                } else {
                  /* Cache service is not bound. Start it with an Intent */
                  Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(cacheIntent);
                }
                countEvent = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case 12:
          /* Download the track only */
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);

            // Download only: cacheable, non-live items are queued directly if the cache service is
            // bound, or sent as a DOWNLOAD intent with AUTOPLAY false.
            if (audioItem != null && audioItem.isCacheable() && !(audioItem.type.isLive())) {
              if (audioCacheService != null) {
                audioCacheService.queueDownload(audioItem.uri);
              } else {
                /* Cache service is not bound. Start it with an Intent */
                Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;

        case 13:
          /* Abort the download */
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        case 14:
        case 15:
          playTrack(id);
          countEvent = true;
          break;

        // Pause and stop act only when this row is the current index of the playlist the service
        // is playing.
        case 16:
          /* Pause the track */
          if (audioService != null && playlist != null
                  && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case 17:
          /* Stop the track */
          if (audioService != null && playlist != null
                  && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case 18:
          /* Go back to the start of the track */
          if (audioService != null && playlist != null) {
            // For the current track, the service seeks to 0 and the cache service's int value for
            // the uri is set to 0. For other rows only that stored value is reset. In both cases
            // the rows are redrawn.
            boolean changed = false;

            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (audioCacheService != null) {
                audioCacheService.setIntValue(playlist.getUri(id), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setIntValue(playlist.getUri(id), 0);
              changed = true;
            }

            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case 19:
          /* Delete the downloaded file */
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteFromCache(audioItem.uri);
              } else {
                /* Cache service is not bound. Start it with an Intent */
                intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }

      // Only counted actions make the analytics calls; all handled groups still return true.
      if (countEvent) {
        buildEventName();
        getActivityTitleForAnalytics();
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }


  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);

    /* Save local broadcast manager in a member variable for use later */
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // The toolbar title is set before the player bar and list are set up.
    setToolbarTitle(R.string.Audio442168_activity_title);

    // The player controls are inflated from music_controls into the stub. NO_ID leaves the
    // inflated view's own id in place instead of giving it the stub's id.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);

      if (stub.inflate() == null) {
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The RecyclerView is required: later code calls getAdapter on it without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (labelResId == -1) {
      labelResId = ColorUtils.getLabelResId(this);
    }

    boolean isGettingTrackInfo = false;

    /* Initialize member variables from saved instance state */
    if (savedInstance != null) {
      showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
      lastErrorHtml = savedInstance.getString("LastBad7Html");

      pendingItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
      isGettingTrackInfo = pendingItem != null;

      trackInfoTitle = savedInstance.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstance.getString("TrackInfoArtist");
      trackInfoYear = savedInstance.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstance.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

      statusText = savedInstance.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
    }

    /* Items defined in the intent we were launched with */
    Intent intent = getIntent();
    // Only a fresh launch reads the auto-play index, so rotation does not play the track again.
    if (intent != null && savedInstance == null) {
      // -1 means the launch intent asked for no specific track. A recreated screen does not
      // play it again.
      autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(INTENT_EXTRA_ONLY_FROM_NOTIFICATION, false);
    }

    // Cleared here, so only this launch's own logic can ask for the first track to play.
    pendingPlayFirst = false;

    // While the manager is already loading or expanding, nothing new is requested; its broadcast
    // delivers the playlist once onStart has registered the receiver.
    if (!Audio442168_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio442168_track_types, R.array.Audio442168_track_files);

      // Expandable playlists get the refresh action and are loaded from the saved file. One day
      // is the age limit, while 0 forces a reload when a track-info dialog has to be restored.
      if (playlistExpandable) {
        needRefreshAction = true;

        /* Load the saved playlist, forcing a reload when restoring the track info */
        loadPlaylist((!showingTrackInfo && !isGettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        /* Create the playlist from the resource arrays */
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio442168/playlist_867437_245788_442168";
        builder = builder.fromResources(this, R.array.Audio442168_track_files,
                                R.array.Audio442168_track_titles,
                                R.array.Audio442168_track_descriptions,
                                R.array.Audio442168_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // A fresh launch works out the flags here, while a recreated screen keeps the values
      // restored from the bundle.
      if (savedInstance == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio442168_track_types, R.array.Audio442168_track_files);
        needRefreshAction = playlistExpandable;
      }
      /* Adjust visual element states */
      if (Audio442168_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    /* Make sure media volume buttons work properly */
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The rotation is recorded at creation time.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // First coloring pass from the theme; onToolbarSwatchReady may color the controls again.
    applyThemeColors(-1);
  }


  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    String message;
    ProgressDialog progressDialog;

    switch(id) {
      case DIALOG_TRACK_INFO:
        // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops asking a
        // recreated screen to show the dialog again.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder dialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                          }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                          }
                        });

        dialog = dialogBuilder.create();

        break;

      case DIALOG_GETTING_TRACK_INFO:
        progressDialog = new ProgressDialog(this);

        /* Set up the text we'll show */
        message = getString(R.string.getting_track_info);

        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch task and clears pendingItem. removeDialog
        // makes the next show build a new dialog and call onPrepareDialog again.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            /* Cancel the task */
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        dialog = progressDialog;

        break;

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With shareOnToolbar set, the share item is always shown as a toolbar action with the share
    // icon; otherwise it is removed from the menu.
    if (shareOnToolbar) {
      MenuItem share = menu.findItem(R.id.share);

      /* Move the share menu item to the toolbar */
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        /* Set the icon */
        share.setIcon(R.drawable.ic_share_black_24dp);
      }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A refresh animation requested before
    // the menu existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    // Stops any track-info fetch, so its callback does not reach a destroyed screen.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands this playlist to the service and starts the current index, or 0 when there is
      // no playlist.
      if ( id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          /* Start the AudioService with the selected track. */
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
          startService(intent);

          buildEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if ( id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if ( id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if ( id == R.id.prev) {
        // When this playlist is playing, the service moves to the previous or next track.
        // Otherwise only the local current index moves and the rows are redrawn.
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter regularAdapter = recyclerView.getAdapter();
          if (regularAdapter != null) {
            regularAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if ( id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter regularAdapter = recyclerView.getAdapter();
          if (regularAdapter != null) {
            regularAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if ( id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode currentMode = getShuffleMode();

        // The button switches between SEQUENTIAL and SHUFFLE, based on the stored mode.
        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if ( id == R.id.indicator_repeat) {
        Playlist.RepeatMode currentMode = getRepeatMode();

        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
        switch (currentMode) {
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

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    TextView textView;
    TextView tx;
    View separator;

    switch (id) {
    // The fetch method depends on the track. A live stream gets a metadata fetch unless hasNewHtml
    // rejects its uri. An asset file gets its tags read through an asset file descriptor. Any
    // other track gets its tags read from its uri. Each task reports through the callback object
    // built for this track.
    case DIALOG_GETTING_TRACK_INFO: {
      final AudioItem track = pendingItem;

      // A null pendingItem, for example after the fetch was cancelled, removes the progress dialog
      // and shows the error toast.
      if (track != null) {
        if (track.type.isLive()) {
          if (hasNewHtml(track.uri)) {
            pendingItem = track;

            /* Fetch the stream metadata */
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio442168$16(this, track));
            metadataTask = shoutcastTask;
            shoutcastTask.execute(new String[]{track.uri});
          } else {
            showTrackInfo(track, TrackMetadata.empty());
          }
          break;
        }

        pendingItem = track;
        TrackInfoCallback tagListener = new Audio442168$17(this, track);

        if (track.isAsset()) {
          /* Read the tags from the file in the assets */
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          metadataTask = assetTask;
          try {
            String fileName = track.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
            // opens "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          } catch (IOException e) {
            e.printStackTrace();
            metadataTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio442168$18(this, track));
            }
          }
          break;
        }

        /* Read the tags from the remote file */
        StreamInfoTask urlTask = new StreamInfoTask(tagListener);
        metadataTask = urlTask;
        urlTask.execute(new String[]{track.uri});
      } else if (handler != null) {
        handler.post(new Audio442168$19(this));
      }
      break;
    }

    case DIALOG_TRACK_INFO:

      // Filled only while the dialog is meant to be showing and its view exists. Each section
      // (artist, album, year, stream info, description) shows its heading, separator and text when
      // its field is non-empty, and hides all three otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        View linearLayout;

        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // A null or empty title shows the track_has_no_title text.
          if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
            textView.setText(getString(R.string.track_has_no_title));
          } else {
            textView.setText(trackInfoTitle);
          }
        }

        linearLayout = trackInfoView.findViewById(R.id.artist_heading);
        separator = trackInfoView.findViewById(R.id.artist_line);
        tx = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (tx != null) {
            tx.setText(trackInfoArtist);
            tx.setVisibility(View.VISIBLE);
          }
        } else {
          if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (tx != null) {
            tx.setVisibility(View.GONE);
          }
        }
        linearLayout = trackInfoView.findViewById(R.id.album_heading);
        separator = trackInfoView.findViewById(R.id.album_line);
        tx = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (tx != null) {
            tx.setText(trackInfoAlbum);
            tx.setVisibility(View.VISIBLE);
          }
        } else {
          if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (tx != null) {
            tx.setVisibility(View.GONE);
          }
        }

        linearLayout = trackInfoView.findViewById(R.id.year_heading);
        separator = trackInfoView.findViewById(R.id.year_line);
        tx = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (tx != null) {
            tx.setText(trackInfoYear);
            tx.setVisibility(View.VISIBLE);
          }
        } else {
          if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (tx != null) {
            tx.setVisibility(View.GONE);
          }
        }

        linearLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
        separator = trackInfoView.findViewById(R.id.shoutcast_line);
        tx = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (tx != null) {
            tx.setText(trackInfoShoutcast);
            tx.setVisibility(View.VISIBLE);
          }
        } else {
          if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (tx != null) {
            tx.setVisibility(View.GONE);
          }
        }

        linearLayout = trackInfoView.findViewById(R.id.description_heading);
        separator = trackInfoView.findViewById(R.id.description_line);
        tx = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (linearLayout != null) {
            linearLayout.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (tx != null) {
            tx.setText(trackInfoDescription);
            tx.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // Posted so the scroll runs after the ScrollView has been laid out with the new
              // text.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (tx != null) {
            tx.setVisibility(View.GONE);
          }
        }

      }
      break;

    default:
      break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Jumps to the current row only while this playlist is the service's and the service is
        // not stopped.
        if (isCurrentPlaylistPlaying() && !audioService.isStopped()) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
          break;
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.refresh:
        /* Save the list position and player state */
        savePlaybackState();

        /* Expand the playlist again */
        expandPlaylist();

        buildEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.share:
        String nowPlaying = "";

        /* Describe what the service is playing, or the current track of the playlist */
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasWebUri()) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }
            nowPlaying = nowPlaying + currentItem.uri;
          }
        } else if (playlist == null || playlist.getCurrentIndex() == -1) {
          nowPlaying = "";
        } else {
          String title = getNowPlayingText(playlist.getCurrentItem());

          nowPlaying = title;
        }

        /* Fall back to the station name */
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        startActivity(intent);
        break;

      case R.id.repeat_mode_off:
        // Repeat items count as handled only when a playlist exists. The shuffle items always pass
        // on to the superclass as well.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      default:
        handled = false;
        break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The radio check marks follow the stored preferences, not the playlist objects.
    MenuItem playMode = menu.findItem(R.id.shuffle_mode);

    if (playMode != null) {
      SubMenu subMenu = playMode.getSubMenu();

      if (subMenu != null) {
        int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = subMenu.findItem(itemId);

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    playMode = menu.findItem(R.id.repeat_mode);
    if (playMode != null) {
      SubMenu subMenu = playMode.getSubMenu();

      if (subMenu != null) {
        int item = R.id.repeat_mode_off;

        /* Set the repeat mode checkbox */
        switch (getRepeatMode()) {
          case ONE_TRACK:
            item = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            item = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        MenuItem menuItem = subMenu.findItem(item);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      // Request 50 comes from the write-settings screen. The result code is ignored and
      // canWriteSettings is checked again, and on success the storage permission step continues.
      case 50:
        /* Permission might have been granted */
        if (canWriteSettings()) {
          /* Carry out the operation */
          if (pendingRequestCode != -1 && pendingRequestArg != -1) {
            setTrackAsSoundWithPermission(pendingRequestCode, pendingRequestArg);
          }
        } else {
          /* Cancelled */
          pendingRequestCode = -1;
          pendingRequestArg = -1;
        }
        break;

    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Saves the dialog data and the refresh state so they survive configuration changes.
   *
   * @param outState Bundle into which the state should be written
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // pendingItem is written only while a fetch is running; onCreate uses its presence to restart
    // the fetch.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastErrorHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored value is kept.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    /* Keep this data to be able to fill the dialog quickly */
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


  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved when the screen stops, unless the manager is already saving
    // or expanding.
    if (playlistExpandable) {
      if (!Audio442168_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // The steps below undo onStart in turn: cancel cache sync, unbind both services, unregister
    // receivers, drop cached views.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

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

    /* Clear cached widgets, as they are looked up again */
    trackTitleView = null;

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    seekBar = null;
    stopRefreshAnimation();
    // Started again in onServiceConnected when the next start finds the service paused.
    stopBlinking();
  }

  void stopBlinking() {
    // Does nothing while the elapsed-time view has not been looked up yet.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view is missing. It is carried in the bundle and
    // compared against no_track elsewhere.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTotalTimeText(String seconds) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(seconds);
    }
  }

  private void setCurrentTimeText(String seconds) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(seconds);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type preference is read again on each start.
    streamMode = PodcastPreferences.getPlayerType(this);

    // The playback service is bound with its START action. The cache service is bound in the same
    // block, so both follow the same bound and binding flags.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only while its field is null, and onStop sets them
    // back to null, giving one registration per start.
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");

      audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        /* Register to get notified about changes in the player */
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter setRingtoneIntentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");

      setRingtoneIntentFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
      setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        /* Register to get notified about setting the ringtone / notification / alarm */
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        /* Register to get notified about changes in the playlist */
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Before the connection callback arrives, this uses whatever audioService reference is held;
    // onStop does not clear it.
    refreshPlayerUi();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);

  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row is stored; NO_POSITION becomes 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      /* If there is no such item, findFirstCompletelyVisibleItemPosition returns NO_POSITION */
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      /* Write list position in the playlist */
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt(PREF_KEY_LIST_INDEX, index);

          // With a playlist, its player state name and current index are stored as well.
          if (playlist != null) {
            editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void savePlaylist() {
    /* Save the playlist */
    Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.action.SAVE", null, this, Audio442168_PlaylistManager.class);

    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", DATA_PLAYLIST_SOURCE_FILE);
    // The manager saves whatever is its current playlist, so this screen's list is published there
    // before the SAVE request starts.
    Audio442168_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Checks if the current Playlist is the one the service is playing
   *
   * @return True if the service has the current playlist
   */
  private boolean isCurrentPlaylistPlaying() {
    // True when the service holds a playlist with the same identity, whether or not it is actually
    // playing.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * @return True if we're allowed to directly modify the settings database
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;

    // Before Android M, write access to system settings needs no separate grant, so the method
    // returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  private boolean hasTelephony() {
    // Returns true when no TelephonyManager is available; a device whose phone type is
    // PHONE_TYPE_NONE returns false and gets no ringtone option.
    boolean canAcceptRingtone = true;

    TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    if (mgr != null) {
      canAcceptRingtone = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    return canAcceptRingtone;
  }

  private void requestWriteSettingsPermission(int which, int position) {
    pendingRequestCode = which;
    pendingRequestArg = position;

    // Confirming opens the system write-settings screen for this package with request code 50,
    // which onActivityResult picks up. Cancelling clears the pending operation.
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
          case DialogInterface.BUTTON_POSITIVE:
            /* Proceed */
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
            startActivityForResult(permissionIntent, 50);
            break;

          default:
          case DialogInterface.BUTTON_NEGATIVE:
            /* Cancel. Do not set the ringtone */
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        /* Cancelled. Do not set the ringtone */
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The list position and player state are saved on every pause.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void startRefreshAnimation() {
    /* Start it later if the menu item isn't there yet */
    boolean startLater = true;

    // Without the refresh item yet, the flag stays set, and onCreateOptionsMenu starts the
    // animation once it finds the item.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startLater = false;
    }

    startProgressWhenReady = startLater;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstance) {
    super.onRestoreInstanceState(savedInstance);
  }

  /**
   * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
   */
  private void startCacheSync() {
    // A new task runs on every call and replaces the held reference.
    cacheTask = new CacheSyncTask();
    cacheTask.activity = this;
    cacheTask.execute();
  }

  private void refreshPlaylistView() {
    /* Refresh the playlist view */
    if (recyclerView == null) {
      return;
    }
    Object adapter = recyclerView.getAdapter();
    // The first call creates the adapter with this activity as context and both listeners. Later
    // calls only swap in the current playlist, and every call starts a cache sync.
    if (adapter == null) {
      /* Set the adapter the first time we do this */
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442168);
      recyclerView.setAdapter((RecyclerView.Adapter) adapter);
    } else {
      adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        ((PlaylistAdapter) adapter).setPlaylist(playlist);
      }
    }
    startCacheSync();

    /* Scroll to the saved list position */
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int scrollIndex = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollIndex);
      }
    }

    if (playlist == null || audioService == null) {
      return;
    }
    // Example: autoPlayTrack 2 plays track 2 when the service is stopped, or paused on another
    // playlist. If the service is paused on this playlist, nothing starts and the request is
    // dropped.
    if (autoPlayTrack >= 0) {
      boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        /* We have a request to play a particular entry */
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (pendingPlayFirst){
      boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        playTrack(0);
      }
    } else {
      return;
    }
    pendingPlayFirst = false;
  }

  /**
   * Returns the repeat mode the user picked last time.
   *
   * @return Last RepeatMode we observed
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      // A stored name that is not a valid RepeatMode makes valueOf throw. The playlist, service
      // and OFF fallbacks apply only when no preferences object is returned.
      String name = prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

      mode = Playlist.RepeatMode.valueOf(name);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      // Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
      String name = prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

      mode = Playlist.ShuffleMode.valueOf(name);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private SharedPreferences getAudioPrefs() {
    // The file name is a constant, so every instance of this screen shares the same stored modes.
    final String listenerPrefsName = LISTENER_PREFS_NAME;

    return getSharedPreferences(listenerPrefsName, MODE_PRIVATE);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set during configuration-change retention; onPause sets it back to false.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
    // A background color of -1 leaves the player bar's background unchanged. The toolbar color is
    // passed on, and -1 there makes applyThemeColors fall back to the theme.
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(toolbarColor);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request codes are the sound types used by setTrackAsSoundWithPermission. Only the first
    // result is checked, because a single permission was requested. The pending values are reset
    // in every case.
    switch (requestCode) {
      case SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          /* Carry out the operation */
          startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          /* Carry out the operation */
          startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          /* Carry out the operation */
          startSetRingtoneService(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on restart. Any status other than EXPANDED or SAVED
    // leaves the list as it is.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus playlistStatus = Audio442168_PlaylistManager.getStatus(this);
      // On restart, an EXPANDED status triggers a new expansion, while SAVED reloads any file that
      // is younger than one day.
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // The ad is loaded again into the same content layout that onCreate used.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

}
