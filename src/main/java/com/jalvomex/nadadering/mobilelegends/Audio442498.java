/*
 * Runs a playlist screen: it builds a track list from resource arrays, or has
 * Audio442498_PlaylistManager load or expand one, shows it in a RecyclerView, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. onStart binds both
 * services and registers local broadcast receivers, and onStop undoes both. Anything that needs
 * the player waits for onServiceConnected or for a broadcast. The playlist field is the shared
 * state: it is handed to the service, swapped for the service's own instance when both hold the
 * same tracks, and replaced when the manager broadcasts a loaded or expanded list. Shuffle and
 * repeat modes persist in shared preferences. A background CacheSyncTask brings each row's cache
 * state in line with the player and the files on disk.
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
 * Acts as click listener for the control buttons and as the adapter's item-click and context-menu
 * listener. The adapter therefore calls back into onItemClick and into
 * onCreateContextMenu(ContextMenu, int) with a track position.
 */
public class Audio442498
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate. Writer and reader must
   * use the same constant, or the value comes back as null, false or 0 after the activity is
   * recreated.
   */
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  /**
   * Key for lastBadHtml, the uri that isNewHtml compares against. It is saved and restored so the
   * comparison survives recreation.
   */
  private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_STATUS_TEXT = "StatusText";
  private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
   * onActivityResult matches on it to retry the pending ringtone action.
   */
  private static final int INTENT_REQUEST_WRITE_SETTINGS = 50;

  /**
   * Ids for the showDialog, onCreateDialog and onPrepareDialog flow. onCreateDialog builds each
   * dialog once. onPrepareDialog refills it on every show. removeDialog drops the cached progress
   * dialog so the next show builds it fresh.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context-menu group ids pick the action in onContextItemSelected, while the item id carries the
   * track index. The first three also serve as permission request codes in
   * setAsSoundWithPermission and onRequestPermissionsResult, so the values 1, 2 and 3 must stay in
   * step with the cases there.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_CACHE_PLAY = 11;
  private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
  private static final int MENU_GROUP_CACHE_STOP_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_PLAY_TRACK = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_SEEK_TO_BEGINNING = 18;
  private static final int MENU_GROUP_CACHE_DELETE = 19;

  /**
   * Delay in milliseconds between progressUpdater runs. It is reposted only while the service
   * reports playing.
   */
  private static final int SEEKBAR_UPDATE_INTERVAL = 1000;  // 1 second

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, used as the largest age of a saved playlist that
   * loadPlaylist accepts. It fits in an int, but a span of 25 days written the same way
   * (2,160,000,000) would overflow the int range.
   */
  private static final int ALARM_INTERVAL_1_DAY = 24 * 60 * 60 * 1000;  // 1 day

  /**
   * Static, so every instance of this screen shares it. The static block sets it once, when the
   * class loads.
   */
  private static boolean active;
  /**
   * Shared helper that isParentReachable asks whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentHelper;

  /**
   * True while the track-info dialog is open. It is saved across recreation and cleared by the
   * dialog's OK button or by cancel.
   */
  boolean showingTrackInfo;
  private boolean configRetained;
  /**
   * Texts for the track-info dialog. setTrackInfo fills them, onPrepareDialog shows them, and
   * onSaveInstanceState stores them so a rotated dialog shows the same content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. Non-null means a fetch is pending. It is saved as a
   * Parcelable, so after recreation the progress dialog can start the fetch again.
   */
  AudioItem pendingItem;
  /**
   * Running info task. The progress dialog's cancel listener or onDestroy cancels it, and
   * showTrackInfo clears it once results arrive.
   */
  TrackInfoTask pendingTask;
  /**
   * Uri that isNewHtml compares against. It is volatile, so a write made on another thread is seen
   * by the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether a
   * fresh now-playing text may replace the title.
   */
  private String statusText;
  /**
   * True when the list comes from the playlist manager rather than straight from resources. This
   * decides whether onStop saves the list and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Requests playback of track 0 once the list and the service are both ready. setupList or
   * onServiceConnected clears it after one use.
   */
  private boolean autoPlayFirst;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item. It stays null until onCreateOptionsMenu runs, and also when refresh is
   * removed from the menu.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a refresh animation asked for before the menu existed. onCreateOptionsMenu replays
   * it once refreshItem is found.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. It is set for expandable lists and saved
   * across recreation.
   */
  private boolean needRefresh;
  /**
   * The list shown by this screen. When it isSameAs the service's list, onServiceConnected swaps
   * in the service's instance so both sides share one index and state.
   */
  private Playlist playlist;
  /**
   * Display rotation read in onCreate, or -1 until then.
   */
  private int rotation;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheBinding connectionHelper;
  private LocalBroadcastManager broadcastManager;
  /**
   * Most recent CacheSyncTask. startCacheSync overwrites the reference without cancelling an
   * earlier task. onStop cancels only the one held here.
   */
  private CacheSyncTask cacheTask;
  /**
   * The view fields below are looked up lazily on first use. onStop nulls trackTitleView and
   * seekBar so they are found again after a restart, and playTrackAt nulls trackTitleView too.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private View trackInfoView;
  int trackInfoScrollY;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * String resource id of the screen label, -1 until onCreate asks ColorUtils for it. Share text
   * falls back to this label when no track text is available.
   */
  int labelResId;
  private int toolbarColor;
  /**
   * Menu group (1, 2 or 3) and track index of a ringtone-style action waiting on a permission.
   * Both are -1 when nothing waits, and every path sets or clears them together.
   */
  private int pendingPermissionRequest;
  private int pendingPermissionTrack;
  private PlayerType streamType;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the shown one rather than
   * stacking another.
   */
  private Toast toast;
  /**
   * Both colours start at the same constant until applyThemeColors sets them from the toolbar
   * theme or swatch. Indicators use highlightColor when a mode is on and inactiveColor when it is
   * off.
   */
  private int highlightColor;
  private int inactiveColor;
  /**
   * serviceBound becomes true in onServiceConnected. bindPendingFlag stops onStart from binding
   * again while a bind is still in flight. onStop resets both after unbinding.
   */
  private boolean serviceBound;
  private boolean bindPendingFlag;
  private boolean cacheBound;
  /**
   * These flags gate both the context-menu entries and the matching actions in
   * onContextItemSelected. The constructor sets all of them to true.
   */
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareMenuEnabled;
  /**
   * Visibility the blinker will apply to the elapsed time on its next tick.
   */
  private boolean blinkVisible;
  /**
   * Made in the constructor on the activity's main thread, so runnables posted to it run there.
   * That lets showTrackInfo be called from other threads.
   */
  private final Handler handler;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
   */
  private int autoPlayTrack;
  private ServiceConnection playbackConnection;
  private ServiceConnection cacheConnection;
  private BlinkTimer blinker;
  private Runnable progressUpdater;

  static
  {
    // Runs once per class load, before any instance exists.
    active = true;
    parentHelper = new AndromoActivity.ParentChecker();
  }

  public Audio442498()
  {
    // -1 in labelResId, the pending permission fields, rotation and autoPlayTrack means not set.
    labelResId = -1;
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
    // Default player type until onStart reads the stored preference.
    streamType = PlayerType.STREAM;
    toast = null;
    // Placeholder colours, replaced by applyThemeColors at the end of onCreate.
    highlightColor = -536870913;
    inactiveColor = -536870913;
    serviceBound = false;
    bindPendingFlag = false;
    ringtoneEnabled = true;
    notificationEnabled = true;
    alarmEnabled = true;
    shareEnabled = true;
    shareMenuEnabled = true;
    blinkVisible = false;
    // No-argument Handler, tied to the looper of the constructing thread.
    handler = new Handler();
    rotation = -1;
    autoPlayTrack = -1;
    playbackConnection = new ServiceConnection()
    {

      @Override
      public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
      {
        // The binder carries the service instance. Later code tests audioService for null before
        // use instead of assuming the lookup succeeded.
        audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
        serviceBound = true;
        // Runs before the autoplay checks so the seek bar, title and buttons reflect the service's
        // current state.
        refreshControls();
        // onStop stopped the blink, so it is restarted here when the service sits paused on this
        // list.
        if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
        {
          startBlinking();
        }
        if (playlist != null && audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          // A service with no list, or an empty one, takes this screen's list with index 0 and
          // autoplay off.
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
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
          // An AutoPlayTrack extra from the launching intent wins over autoPlayFirst. Both are
          // cleared after one use, so a rebind does not restart playback. As in setupList, it
          // starts only when the service is stopped, or paused on another playlist.
          if (autoPlayTrack >= 0)
          {
            // Example: the service is paused on this same list. It keeps its paused track and
            // autoPlayTrack is just cleared. Paused on a different list, playback switches to the
            // requested track.
            if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
            {
              playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
          }
          else if (autoPlayFirst)
          {
            playTrackAt(0);
            autoPlayFirst = false;
          }
        }
        // Redraws the shuffle and repeat icons from the stored modes, whether or not a list was
        // handed over.
        updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentname)
      {
        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        serviceBound = false;
      }

    };
    cacheConnection = new ServiceConnection()
    {

      @Override
      public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
      {
        // Bound cache service. From here on startCacheSync and the context-menu cache actions call
        // it directly instead of sending intents.
        cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
        cacheBound = true;
        // useCache and mergeCache run before startCacheSync, so the sync reads cache entries only
        // after both files are applied.
        cacheService.useCache("audio_cache.dat");
        cacheService.mergeCache("Audio442498_cache.dat");
        startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentname)
      {
        cacheBound = false;
        // Cleared together with cacheBound so later code does not treat the cache link as live.
        connectionHelper = null;
      }

    };
    // Toggles the elapsed time between visible and invisible. Invisible keeps the layout
    // space, so the controls do not shift while paused.
    blinker = new BlinkTimer(new Runnable()
    {

      @Override
      public final void run()
      {
        if (currentTimeView != null)
        {
          TextView textview;
          int i;
          // Each tick applies blinkVisible and then flips it, so the label alternates between
          // visible and invisible on every tick of the BlinkTimer.
          if (blinkVisible)
          {
            textview = currentTimeView;
            i = View.VISIBLE;
          }
          else
          {
            textview = currentTimeView;
            i = View.INVISIBLE;
          }
          textview.setVisibility(i);
          blinkVisible = !blinkVisible;
        }
      }

    });
    // Updates the seek bar and elapsed time, then reschedules itself on the seek bar while the
    // service plays. It stops once playback stops or pauses, and refreshControls starts it again.
    progressUpdater = new Runnable()
    {

      @Override
      public final void run()
      {
        if (audioService != null)
        {
          if (seekBar != null)
          {
            int i = audioService.getCurrentPosition();
            // The service reports -1 when it has no position. The bar gets -1, which ProgressBar
            // clamps to 0, and the label shows 0:00.
            if (i != -1)
            {
              seekBar.setProgress(i);
              setCurrentTime(TimeFormatter.format(i));
            }
            else
            {
              seekBar.setProgress(i);
              setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
            {
              seekBar.postDelayed(progressUpdater, SEEKBAR_UPDATE_INTERVAL);
            }
          }
        }
      }

    };
  }

  /**
   * Builds share text inside the listening_to string. Example: title Song, album Live, artist
   * Band, no year gives "Song (Live, Band)". A web uri is then appended after a space. Without a
   * title the uri alone is used. A null item gives listening_to with an empty string.
   */
  private String describeTrack(AudioItem audioItem) {
    String description = "";
    if (audioItem == null) return getString(R.string.listening_to, description);
    String title = audioItem.title;
    if (title != null && title.length() > 0) {
      String album = audioItem.album;
      String artist = audioItem.artist;
      String year = audioItem.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      // The bracket is added only if at least one of album, artist or year is non-empty, so a bare
      // title gets no empty "()".
      if (hasAlbum || hasArtist || hasYear) {
        title = title + " (";
        if (hasAlbum) {
          title = title + album;
          if (hasArtist) {
            title = title + ", " + artist;
          }
          if (hasYear) {
            title = title + ", " + year;
          }
        } else if (hasArtist) {
          title = title + artist;
          if (hasYear) {
            title = title + ", " + year;
          }
        } else if (hasYear) {
          title = title + year;
        }
        title = title + ")";
      }
      if (audioItem.hasWebUri()) {
        if (title.length() > 0) {
          title = title + " ";
        }
        title = title + audioItem.uri;
      }
      description = title;
    } else {
      // With no title the uri alone describes the track. If the uri is empty too, the description
      // stays empty.
      String uri = audioItem.uri;
      if (uri != null && uri.length() > 0) {
        description = audioItem.uri;
      }
    }

    return getString(R.string.listening_to, description);
  }

  /**
   * i is the menu group (1 ringtone, 2 notification, 3 alarm) and j the track index. Both are
   * stored first so dialog listeners and permission callbacks can read them later.
   */
  private void setAsSoundWithPermission(int i, int j)
  {
    pendingPermissionRequest = i;
    pendingPermissionTrack = j;
    // A result other than 0 (PERMISSION_GRANTED) means storage access is missing. Writing the
    // sound file is deferred until it is granted.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When Android asks for a rationale, a confirm dialog is shown first. The system prompt
      // follows only from its positive button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialoginterface, int j)
          {
            // The shared click listener tells buttons apart by value. -2 is BUTTON_NEGATIVE and
            // drops the pending action. -1 is BUTTON_POSITIVE and asks for permission.
            switch (j) {
              case -2:
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
                break;
              case -1:
                // The stored group number doubles as the request code, so
                // onRequestPermissionsResult can tell which sound type was asked for.
                ActivityCompat.requestPermissions(Audio442498.this, new String[] {
                  "android.permission.WRITE_EXTERNAL_STORAGE"
                }, pendingPermissionRequest);
                break;
              default:
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialoginterface)
          {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
          }

        });
        return;
      }
      else
      {
        // No rationale needed: the system prompt is shown straight away, with the group number as
        // the request code.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
        return;
      }
    }
    else {
      // Permission already held: groups 1, 2 and 3 map to sound types 1, 2 and 4, the values
      // getRingtoneTypeLabel accepts. The pending fields are then cleared.
      switch (i) {
        case 1:
          startSetRingtone(j, 1);
          break;
        case 2:
          startSetRingtone(j, 2);
          break;
        case 3:
          startSetRingtone(j, 4);
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON list. l is the largest age in
   * milliseconds it accepts. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast to PlaylistManagerReceiver.
   */
  private void loadPlaylist(long l)
  {
    Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.action.LOAD", null, this, Audio442498_PlaylistManager.class);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442498_playlist.json");
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
    startService(intent);
  }

  /**
   * Fills the track-info fields. With real metadata the title gains a blank line and the stream's
   * song title, and the shoutcast text gets five lines: status, current and unique listeners,
   * peak, maximum and bitrate. Artist, album and year are set empty, so onPrepareDialog hides
   * those rows.
   */
  private void setTrackInfo(AudioItem audioitem, TrackMetadata metadata)
  {
    String shoutcast;
    // TrackMetadata.empty() is compared by reference, so only that exact instance counts as no
    // metadata.
    if (metadata != null && metadata != TrackMetadata.empty())
    {
      String newLine = System.getProperty("line.separator");
      String title;
      if (metadata.getSongTitle().length() > 0)
      {
        title = (new StringBuilder()).append(audioitem.title).append(newLine).append(newLine).append(metadata.getSongTitle()).toString();
      }
      else
      {
        title = audioitem.title;
      }
      trackInfoTitle = title;
      int i;
      // A non-zero status is shown as online and zero as offline.
      if (metadata.status != 0)
      {
        i = R.string.metadata_status_online;
      }
      else
      {
        i = R.string.metadata_status_offline;
      }
      shoutcast = (new StringBuilder()).append(getString(i)).append(newLine).append(getString(R.string.metadata_current_listeners, new Object[] {
        Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
      })).append(newLine).append(getString(R.string.metadata_peak_listeners, new Object[] {
        Integer.valueOf(metadata.peakListeners)
      })).append(newLine).append(getString(R.string.metadata_max_listeners, new Object[] {
        Integer.valueOf(metadata.maxListeners)
      })).append(newLine).append(getString(R.string.metadata_bitrate, new Object[] {
        Integer.valueOf(metadata.bitrate)
      })).toString();
    }
    else
    {
      trackInfoTitle = audioitem.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioitem.description;
  }

  /**
   * Called when a fetch finishes. The pending fields are cleared at once so a save no longer
   * records a fetch in progress. The dialog work is posted to the main-thread handler because
   * showDialog and removeDialog must run there.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    pendingTask = null;
    pendingItem = null;
    if (handler == null) {
      return;
    }
    handler.post(new Runnable() {
      @Override
      public final void run() {
        // The progress dialog is removed rather than dismissed, so the next info request builds a
        // fresh one whose onPrepareDialog starts a new fetch.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        setTrackInfo(item, metadata);
        // A new track's info opens at the top, not at the position kept from the previous dialog.
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        isNewHtml(item.uri);
      }
    });

  }

  /**
   * SEQUENTIAL resets the icon and tints it inactive. SHUFFLE keeps the current drawable and tints
   * it with highlightColor. Any other value resets and tints inactive, then returns before the
   * shared tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button == null) return;
    int color = inactiveColor;
    switch (shuffleMode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        break;
      case SHUFFLE:
        color = highlightColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);

  }

  /**
   * The mode is applied to this screen's list and to the service's list, then stored under
   * PLAYLIST_MODE as the enum name that getShuffleMode reads back. s is an optional toast message.
   * Null or empty shows nothing.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled only if its order differs from this screen's freshly
        // shuffled list, so a list already in that order is not reshuffled.
        boolean sameList = playlist != null && servicePlaylist.hasSameOrder(playlist);
        if (!sameList) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences pref = getPrefs();
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getShuffleMode sees the new value on the very next call.
        editor.commit();
      }
    }
    if (s != null && s.length() > 0) {
      showToast(s);
    }
  }

  /**
   * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both in highlightColor. Any other value returns early, already
   * tinted inactive.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode e)
  {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView == null) return;
    int color;
    switch (e) {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = highlightColor;
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = highlightColor;
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Sets the mode on the service first, then on this screen's list, redraws the indicator, and
   * stores the enum name under REPEAT_MODE. The toast shows only for a non-empty s, so the menu
   * paths pass null to stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode e, String s)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(e);
    }
    if (playlist != null)
    {
      playlist.repeatMode = e;
    }
    updateRepeatIndicator(e);
    SharedPreferences sharedpreferences = getPrefs();
    if (sharedpreferences != null)
    {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", e.name());
        editor.commit();
      }
    }
    if (s != null && s.length() > 0)
    {
      showToast(s);
    }
  }

  /**
   * One click listener serves both buttons, which is why callers switch on the button value. Back
   * or an outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
  {
    (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
  }

  /**
   * Many controls and receivers check this. It is true only when the service exists and its list
   * isSameAs this screen's list, not merely when something is playing.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // From API 23 writing system settings needs the user's explicit grant. On older versions the
    // install-time permission is enough, so true is returned.
    if (Build.VERSION.SDK_INT >= 23)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Stores the group and track, then asks to open the system write-settings screen. The positive
   * choice starts it for this package with request code 50, and onActivityResult resumes from
   * there. Negative or cancel drops the pending action.
   */
  private void requestWriteSettingsPermission(int i, int j)
  {
    pendingPermissionRequest = i;
    pendingPermissionTrack = j;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialoginterface, int j)
      {
        switch (j) {
          case -2:
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
            break;
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
            startActivityForResult(intent, INTENT_REQUEST_WRITE_SETTINGS);
            break;
          default:
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
            break;
        }
      }

    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialoginterface)
      {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }

    });
  }

  /**
   * Hands a freshly loaded or expanded list to the service while keeping the service's current
   * track. If the service already has a list that neither matches the activity's present list nor
   * isSameAs the new one, the method returns early and the service keeps its own list untouched.
   */
  private void applyPlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Runs before the comparisons below.
        Playlist.prepare();
        // When the service's list matches the one this screen held, the new list keeps its own
        // index. Only a service list that differs goes through the index search.
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          // Example: the service plays the item at index 4, but in the new list that item sits at
          // 6. The old index is checked against the playing item, and if it does not match, the
          // item is found by identity and then by uri.
          int i = servicePlaylist.getCurrentIndex();
          if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              i = newPlaylist.indexOf(current);
              if (i == -1)
              {
                i = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              i = -1;
            }
          }
          // An index of -1, from no match, leaves the new list's own index untouched.
          if (newPlaylist.isValidIndex(i))
          {
            newPlaylist.setCurrentIndex(i);
          }
        }
        // The service's state is copied so the rows draw the right playing or paused marks.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * i == -1 means take the highlight colour from the toolbar theme's text colour. Otherwise i is
   * used directly. inactiveColor falls back to highlightColor when the theme has no toolbar style.
   * Shuffle and repeat start inactive until updateModeIndicators tints them by mode.
   */
  private void applyThemeColors(int i)
  {
    if (i == -1)
    {
      int j = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (j != 0)
      {
        highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
      }
    }
    else
    {
      highlightColor = i;
    }
    inactiveColor = highlightColor;
    int k = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (k != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, k), highlightColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(highlightColor);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null)
    {
      currentTimeText.setTextColor(highlightColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null)
    {
      totalTimeText.setTextColor(highlightColor);
    }
  }

  /**
   * Checks run in order: storage mounted, list present, index valid, track not live, and phone
   * radio present for type 1 (ringtone). A passing item goes to SetRingtoneService with the list
   * folder and type j. Each failure shows a long toast and returns.
   */
  private void startSetRingtone(int i, int j)
  {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(i)) {
          item = playlist.getItem(i);
        }
        else {
          item = null;
        }

        if (item != null) {
          if (item.type.isLive()) {
            // getRingtoneTypeLabel throws for any type other than 1, 2 or 4, so j must be one of
            // those even on this error path.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(j)), Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasPhoneRadio() && j == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", j);
          startService(intent);
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(j)), Toast.LENGTH_LONG).show();
      return;
    }
  }

  /**
   * Looked up lazily because the view may not exist yet when the first value arrives. Nothing
   * happens if the layout has no time_total view.
   */
  private void setTotalTime(String s)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(s);
    }
  }

  /**
   * i is an adapter position. The item comes from the adapter, so recyclerView must already have
   * its layout manager and adapter set. The list is handed to the service and play is sent with
   * TRACK_INDEX. startService comes before any bind so the service keeps running after unbind.
   */
  private void playTrackAt(int i)
    {
      if (playlist != null)
      {
        playlist.setCurrentIndex(i);
      }
      PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioitem = null;
      if (playlistadapter != null)
      {
        audioitem = (AudioItem) playlistadapter.getItem(i);
      }
      if (audioitem != null && audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent playintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playintent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", i);
        startService(playintent);
        // Forces setTrackTitle to look the title view up again.
        trackTitleView = null;
        if (!serviceBound)
        {
          bindPendingFlag = true;
          // Flag 1 is BIND_AUTO_CREATE. Returning here lets onServiceConnected refresh the
          // controls once the bind completes.
          bindService(playintent, playbackConnection, 1);
          return;
        }
        refreshControls();
      }
    }

  private void setCurrentTime(String s)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(s);
    }
  }

  /**
   * Looks the seek bar up if onStop cleared it, then zeroes the bar and the elapsed label.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private static String getEventName()
  {
    // Gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps sound types to labels: 1 ringtone, 2 notification sound, 4 alarm sound. Other values
   * throw IllegalArgumentException, so callers must pass only those three.
   */
  private String getRingtoneTypeLabel(int i)
  {
    int j;
    switch (i)
    {
      default:
        throw new IllegalArgumentException("Invalid type: " + i);

      case 1:
        j = R.string.ringtone;
        break;

      case 2:
        j = R.string.notification_sound;
        break;

      case 4:
        j = R.string.alarm_sound;
        break;
    }
    return getString(j);
  }

  private void setTrackTitle(String s)
  {
    // statusText is stored even when the view is missing, so onSaveInstanceState can still restore
    // the title.
    statusText = s;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(s);
    }
  }

  /**
   * Registers an empty descriptor with the stored modes as the manager's current list, then asks
   * the manager to expand the resource arrays and save the result. The outcome comes back as
   * PLAYLIST_EXPANDED or an ERROR broadcast, and either stops the animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442498_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio442498/playlist_867437_245788_442498";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio442498_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442498_track_files);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442498_track_titles);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442498_track_descriptions);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442498_track_types);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442498_playlist.json");
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
   */
  private void startCacheSync()
  {
    cacheTask = new CacheSyncTask();
    cacheTask.execute();
  }

  /**
   * Binds the list to the adapter, syncs cache marks, restores the scroll position saved by
   * savePlaylistState, and then decides on autoplay. Without a list or a service it returns with
   * the autoplay flags untouched, so onServiceConnected can act on them later.
   */
  private void setupList()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      // The first call creates the adapter, and this activity serves as both of its listeners.
      // Later calls only swap the list.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442498));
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
    SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedpreferences != null)
    {
      // listIndex is per-activity, written in savePlaylistState. The default 0 scrolls to the top.
      int i = sharedpreferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(i);
      }
    }
    if (playlist == null || audioService == null)
    {
      return;
    }
    if (autoPlayTrack >= 0)
    {
      boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
      // Autoplay fires only when the service is stopped, or is paused on another list. A service
      // already playing, or paused on this list, is left alone.
      if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
      {
        playTrackAt(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else
    {
      if (!autoPlayFirst)
      {
        return;
      }
      boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
      {
        playTrackAt(0);
      }
    }
    autoPlayFirst = false;
  }

  /**
   * A named file, unlike getPreferences, which is per-activity and holds only the scroll position
   * and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * With prefs present the value is never null: the default is OFF, and valueOf throws
   * IllegalArgumentException for a stored string that is not a constant name. The list and service
   * fallbacks are reached only if getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences pref = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (pref != null) {
      repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;

  }

  /**
   * Same shape as getRepeatMode. The stored PLAYLIST_MODE name wins, SEQUENTIAL is the default,
   * and the fallbacks apply only without prefs.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences pref = getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (pref != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible (-1), along with the list's
   * player state and current index. setupList reads back only listIndex.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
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
   * PHONE_TYPE_NONE means no telephony radio. A missing TelephonyManager is treated as having one, so
   * ringtone options stay offered.
   */
  private boolean hasPhoneRadio()
  {
    TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
    return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The refresh item's action view shows progress. If the menu does not exist yet, the request is
   * kept in progressWhenReady and replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    }
    else
    {
      progressWhenReady = true;
    }
  }

  /**
   * Clears progressWhenReady even without a menu, so a late onCreateOptionsMenu does not start a
   * stale animation.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Re-syncs all controls with the service. The seek bar is looked up on every call, not lazily,
   * because onStop clears it. Controls are live only while the service plays this list. Otherwise
   * everything resets to 0:00 and no_track, and the rows are redrawn.
   */
  private void refreshControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null)
    {
      return;
    }
    if (audioService != null && isPlayingCurrentPlaylist())
    {
      seekBar.setEnabled(true);
      boolean isPrepared = audioService.isPrepared();
      String positionText;
      String durationText = "0:00";
      if (isPrepared)
      {
        seekBar.setMax(audioService.getDuration());
        // The service's now-playing text replaces the title only when nothing meaningful is shown
        // yet, so an error message already set stays.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getCurrentPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          positionText = TimeFormatter.format(position);
        }
        else
        {
          seekBar.setProgress(0);
          positionText = "0:00";
        }
        setCurrentTime(positionText);
        int duration = audioService.getDuration();
        // A duration of -1 means unknown and keeps 0:00.
        if (duration != -1) {
          durationText = TimeFormatter.format(duration);
        }
        setTotalTime(durationText);
        if (audioService.isPlaying())
        {
          // Restarts the periodic updater, which stops rescheduling itself once playback ends.
          seekBar.postDelayed(progressUpdater, SEEKBAR_UPDATE_INTERVAL);
        }
      }
      else
      {
        seekBar.setProgress(0);
      }
      // A new listener replaces the old one on each call. Only user drags react. The service seeks
      // only while it still plays this list, but the label follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {

        @Override
        public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
        {
          if (fromUser && audioService != null)
          {
            if (isPlayingCurrentPlaylist())
            {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekbar)
        {
        }

      });
      updatePlayPauseButtons(audioService.isPlaying());
      return;
    }
    else
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The list travels through the manager's static setter rather than inside the intent, so it must
   * be set before startService. The result comes back as a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist()
  {
    Intent serviceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.action.SAVE", null, this, Audio442498_PlaylistManager.class);
    serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442498_playlist.json");
    Audio442498_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  /**
   * The pause button shows only when playing and the service is playing this playlist. Exactly one
   * of play and pause is shown.
   */
  private void updatePlayPauseButtons(boolean flag)
  {
    // Example: flag is true but the service plays another list. showPause stays false, so play
    // remains visible.
    boolean showPause = false;
    if (flag)
    {
      showPause = isPlayingCurrentPlaylist();
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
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
      if (showPause)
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
   * Resets the label to visible so a stop between ticks cannot leave the time hidden. It does
   * nothing while currentTimeView has not been found.
   */
  void stopBlinking()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  /**
   * Both icons come from the stored modes, so they are right even before a list exists.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Static but given the activity, and called from CacheSyncTask's background thread. It is true
   * only when the cache service is bound, the uri is non-empty, and a file exists at the cache
   * path for that uri.
   */
  private static boolean isCachedFile(Audio442498 audio442498, String s)
  {
    if (audio442498.cacheService != null && s != null && s.length() > 0)
    {
      String cachedPath = audio442498.cacheService.getPath(s);
      File file = new File(cachedPath);
      if (file.exists())
      {
        return true;
      }
    }
    return false;
  }

  private boolean isNewHtml(String s)
  {
    // A null uri never counts as new, so the metadata fetch is skipped for it.
    return s != null && !s.equals(lastBadHtml);
  }

  /**
   * Null or empty text is ignored. The single Toast is created lazily and its text is replaced on
   * reuse.
   */
  private void showToast(String s)
  {
    if (s != null && s.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(s);
        toast.show();
      }
    }
  }

  @Override
  public void onItemClick(int i)
  {
    // A negative position, such as RecyclerView's NO_POSITION (-1), is ignored.
    if (i < 0)
    {
      return;
    }
    playTrackAt(i);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextmenu, int i)
  {
    // Each entry carries its action as the group id and the track position as the item id, which
    // onContextItemSelected reads back. Positions outside the list add nothing.
    if (playlist != null && playlist.isValidIndex(i))
    {
      AudioItem audioitem = playlist.getItem(i);
      if (audioitem != null)
      {
        contextmenu.setHeaderTitle(audioitem.title);
        contextmenu.add(MENU_GROUP_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs both the flag and a phone radio, matching the check in
      // startSetRingtone.
      if (ringtoneEnabled && hasPhoneRadio())
      {
        contextmenu.add(MENU_GROUP_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        contextmenu.add(MENU_GROUP_NOTIFICATION_SOUND, i, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        contextmenu.add(MENU_GROUP_ALARM_SOUND, i, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        contextmenu.add(MENU_GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio442498_activity_title);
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
    // "material" is passed to the shared ParentChecker.
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the system write-settings screen: granted retries the pending action, which now
    // goes on to the storage check. Denied drops it.
    if (requestCode == INTENT_REQUEST_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
        {
          setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
        }
      }
      else
      {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) return;
    int id = view.getId();
    // Play hands the list to the service and sends play for its current index, or 0 without a
    // list. Unlike playTrackAt, it does not bind when unbound, and it does nothing without a
    // service.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent playintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playintent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playintent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
        startService(playintent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseintent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopintent);
      }
    } else if (id == R.id.prev) {
      // With the service on this list, the service moves tracks. Otherwise only the list's
      // selection moves and the rows are redrawn, with no playback started.
      if (isPlayingCurrentPlaylist()) {
        Intent previntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(previntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent nextintent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextintent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
      // step.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          return;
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
   * The item id carries the track index set in onCreateContextMenu, and the group id selects the
   * action. An id of -1 is passed to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent shareIntent = null;
    Intent cacheNowIntent;
    boolean refreshList = false;

    int itemNum = item.getItemId();
    if (itemNum == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case MENU_GROUP_RINGTONE:
        if (ringtoneEnabled) {
          // Ringtone-style actions need write-settings access first, then storage permission. Both
          // paths keep the group and track in the pending fields.
          if (canWriteSettings()) {
            setAsSoundWithPermission(MENU_GROUP_RINGTONE, itemNum);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemNum);
          }
        }
        break;

      case MENU_GROUP_NOTIFICATION_SOUND:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, itemNum);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, itemNum);
          }
        }
        break;

      case MENU_GROUP_ALARM_SOUND:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(MENU_GROUP_ALARM_SOUND, itemNum);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, itemNum);
          }
        }
        break;

      case MENU_GROUP_SHARE:
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemNum);
            if (audioItem != null) {
              String text = describeTrack(audioItem);
              // describeTrack wraps its text in listening_to, so this fallback to the screen label
              // applies only when that formatted result is empty.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case MENU_GROUP_CACHE_PLAY:
        if (playlist != null) {
          AudioItem cacheItem = playlist.getItem(itemNum);
          if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
            // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents with
            // equal intents and the same code would otherwise be reused, losing this track's
            // extras.
            int requestCode = IdGenerator.next();
            Playlist currentList = playlist;
            String trackTitle = cacheItem.title;
            Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", itemNum);
            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            if (currentList != null) {
              playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentList.id);
            }
            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442498_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", trackTitle);
            }
            // The play intent also carries a pending load intent, so the playlist can be reloaded
            // from its JSON file when it starts.
            Intent loadIntent = Audio442498_PlaylistManager.createLoadIntent(this, "Audio442498_playlist.json");
            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingRequest = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingRequest == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound, the download is started directly with autoplay.
            // Otherwise the same request is sent as a DOWNLOAD intent that carries the play
            // PendingIntent.
            if (cacheService != null) {
              cacheService.download(cacheItem.uri, false, true, pendingRequest);
            } else {
              cacheNowIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheNowIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", cacheItem.uri);
              cacheNowIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
              cacheNowIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingRequest);
              startService(cacheNowIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      case MENU_GROUP_CACHE_DOWNLOAD:
        if (playlist != null) {
          AudioItem cacheItem = playlist.getItem(itemNum);
          if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
            // Queues a download without playing. Unbound, the service is started with AUTOPLAY
            // false.
            if (cacheService != null) {
              cacheService.queueDownload(cacheItem.uri);
            } else {
              cacheNowIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheNowIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", cacheItem.uri);
              cacheNowIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
              startService(cacheNowIntent);
            }
          }
        }
        break;

      case MENU_GROUP_CACHE_STOP_DOWNLOAD:
        // Cancelling needs a bound cache service. Unbound, nothing is sent.
        if (playlist != null && cacheService != null) {
          AudioItem cacheItem = playlist.getItem(itemNum);
          if (cacheItem != null) {
            cacheService.cancelDownload(cacheItem.uri);
          }
        }
        break;

      case MENU_GROUP_PLAY:
      case MENU_GROUP_PLAY_TRACK:
        playTrackAt(itemNum);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case MENU_GROUP_PAUSE:
        // Pause and stop act only when this row is the current track of the list the service is
        // playing.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNum)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNum)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case MENU_GROUP_SEEK_TO_BEGINNING:
        if (audioService != null && playlist != null) {
          // For the playing row the player seeks to 0 and the stored cache value is zeroed. For
          // any other row only the stored value is zeroed, and only with a bound cache service.
          boolean itemIsCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNum);
          if (itemIsCurrent) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setIntValue(playlist.getUri(itemNum), 0);
            }
            refreshList = true;
          } else if (cacheService != null) {
            cacheService.setIntValue(playlist.getUri(itemNum), 0);
            refreshList = true;
          }

          if (refreshList) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case MENU_GROUP_CACHE_DELETE:
        if (playlist != null) {
          AudioItem cacheItem = playlist.getItem(itemNum);
          if (cacheItem != null) {
            if (cacheService != null) {
              cacheService.deleteFromCache(cacheItem.uri);
            } else {
              cacheNowIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheNowIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", cacheItem.uri);
              startService(cacheNowIntent);
            }
          }
        }
        break;

      case MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem infoItem = playlist.getItem(itemNum);
          if (infoItem != null) {
            infoItem.type.isLive();
            // Storing pendingItem before showDialog matters because onPrepareDialog reads it to
            // start the fetch.
            pendingItem = infoItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean isNewInstance;
    Intent intent;

    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio442498_activity_title);
    ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicStub != null) {
      // NO_ID (-1) as the inflated id keeps the layout root's own id, so the music_controls lookup
      // in onToolbarSwatchReady finds the inflated view.
      musicStub.setLayoutResource(R.layout.music_controls);
      musicStub.setInflatedId(-1);
      View view = musicStub.inflate();
      if (view == null) {
        musicStub.setVisibility(View.GONE);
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
    ImageButton control = (ImageButton) findViewById(R.id.prev);
    if (control != null) {
      control.setOnClickListener(this);
    }
    control = (ImageButton) findViewById(R.id.next);
    if (control != null) {
      control.setOnClickListener(this);
    }
    control = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (control != null) {
      control.setOnClickListener(this);
    }
    control = (ImageButton) findViewById(R.id.indicator_repeat);
    if (control != null) {
      control.setOnClickListener(this);
    }

    // The layout must hold a recycler view, because the calls below run without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (labelResId == -1) {
      labelResId = ColorUtils.getLabelResId(this);
    }
    if (savedInstanceState != null) {
      // isNewInstance ends true when track info was showing or a fetch was pending, which makes
      // the playlist load below accept no saved age.
      isNewInstance = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      showingTrackInfo = isNewInstance;
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (pendingItem != null) {
        isNewInstance = true;
      }
      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
      needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    } else {
      isNewInstance = false;
    }

    intent = getIntent();
    // A recreated screen does not read the launch request again, so it is not replayed.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;
    // If the manager is not already loading, an expandable list is loaded from its saved file.
    // Otherwise the list is built straight from the four resource arrays and bound at once.
    if (!Audio442498_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio442498_track_types, R.array.Audio442498_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // A fresh start allows a saved playlist up to one day old. A
        // restore with track info open or pending passes 0.
        loadPlaylist(!showingTrackInfo && !isNewInstance ? ALARM_INTERVAL_1_DAY : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio442498/playlist_867437_245788_442498";
        builder = builder.fromResources(this,
                R.array.Audio442498_track_files,
                R.array.Audio442498_track_titles,
                R.array.Audio442498_track_descriptions,
                R.array.Audio442498_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        playlist = builder.build();
        setupList();
      }
    } else {
      // A load is already running, so its broadcast will bring the list. A fresh start only
      // recomputes the flags, and a running expand shows the refresh animation.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio442498_track_types, R.array.Audio442498_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio442498_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
    // screen.
    setVolumeControlStream(3);
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, linearLayout);
    WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // -1 takes the highlight colour from the toolbar theme until a swatch arrives.
    this.applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      default:
        return super.onCreateDialog(id);
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView because onPrepareDialog and
        // onSaveInstanceState reach its rows through it.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                  @Override
                  public final void onClick(DialogInterface dialoginterface, int i) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                  @Override
                  public final void onCancel(DialogInterface dialoginterface) {
                    showingTrackInfo = false;
                  }

                })
                .create();
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog stops the task and removes the dialog, but only while a
        // task is pending.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialoginterface) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return pd;

    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        // 2 is SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar.
        item.setShowAsAction(2);
      }
      if (item != null) {
        item.setShowAsAction(2);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // Refresh stays only for expandable lists. A refresh requested before the menu existed starts
    // its animation now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, linearLayout);
  }

  @Override
  protected void onDestroy() {
    // Cancels a pending info fetch so its callback does not open a dialog on a destroyed activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean handled;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Scrolls only when the service plays this list and is not stopped. Otherwise a toast says
        // there is no current track.
        if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
          handled = true;
          break;
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding so the rebuilt list can restore it in
        // setupList.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        } else {
          handled = false;
        }
        break;

      case R.id.share: {
        String s = "";
        // Share text prefers the service's now-playing text plus any web uri. Without a prepared
        // service it describes the list's current item. The screen label is the last fallback.
        if (audioService != null && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            s = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem nowPlayingItem = audioService.getCurrentItem();
          if (nowPlayingItem != null && nowPlayingItem.hasWebUri()) {
            if (s.length() > 0) {
              s = s + " ";
            }
            s = s + nowPlayingItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          s = describeTrack(playlist.getCurrentItem());
        }
        String shareText = s.length() == 0
                ? getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId)) : s;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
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
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves scroll and player state each time the screen loses focus, before it may be stopped.
    savePlaylistState();
    configRetained = false;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog d) {
    super.onPrepareDialog(id, d);
    if (id == DIALOG_TRACK_INFO) {
      TextView tv;
      // Each section, whether artist, album, year, shoutcast or description, shows its heading,
      // divider and text only when its text is non-empty, and otherwise hides all three.
      if (showingTrackInfo && trackInfoView != null) {
        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.VISIBLE);
          }
          if (artistTv != null) {
            artistTv.setText(trackInfoArtist);
            artistTv.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
          if (artistTv != null) {
            artistTv.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.VISIBLE);
          }
          if (albumTv != null) {
            albumTv.setText(trackInfoAlbum);
            albumTv.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
          if (albumTv != null) {
            albumTv.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.VISIBLE);
          }
          if (yearTv != null) {
            yearTv.setText(trackInfoYear);
            yearTv.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
          if (yearTv != null) {
            yearTv.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.VISIBLE);
          }
          if (shoutcastTv != null) {
            shoutcastTv.setText(trackInfoShoutcast);
            shoutcastTv.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
          if (shoutcastTv != null) {
            shoutcastTv.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.VISIBLE);
          }
          if (descriptionTv != null) {
            descriptionTv.setText(trackInfoDescription);
            descriptionTv.setVisibility(View.VISIBLE);
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              // The scroll is posted so it runs after layout, when the ScrollView knows its
              // content height.
              sv.post(new Runnable() {
                @Override
                public final void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
          if (descriptionTv != null) {
            descriptionTv.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live items fetch stream metadata unless the uri equals lastBadHtml. In that case the
        // dialog opens straight away with empty metadata.
        if (item.type.isLive()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            MetadataFetchTask.DownloadListener callback = new Audio442498$16(this, item);
            MetadataFetchTask task = new MetadataFetchTask(callback);
            pendingTask = task;
            task.execute(new String[] {
              item.uri
            });
            return;
          } else {
            showTrackInfo(item, TrackMetadata.empty());
            return;
          }
        } else {
          pendingItem = item;
          TrackInfoCallback callback = new Audio442498$17(this, item);
          // Assets open relative to the list folder. Example: folder a and uri b.mp3 open a/b.mp3,
          // while an empty folder leaves b.mp3 as is. Other items are read as streams by
          // StreamInfoTask.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            pendingTask = task;
            try {
              String fileName = item.uri;
              String dir = playlist != null ? playlist.folder : null;
              if (dir != null && !"".equals(dir)) {
                fileName = dir + "/" + fileName;
              }
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              task.execute(new AssetFileDescriptor[] {
                afd
              });
              return;
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new Audio442498$18(this, item));
              }
              return;
            }

          } else {
            StreamInfoTask task = new StreamInfoTask(callback);
            pendingTask = task;
            task.execute(new String[] {
              item.uri
            });
            return;
          }
        }
      } else {
        // No pending item, as after a restore without one: a runnable is posted in place of a
        // fetch.
        if (handler != null) {
          handler.post(new Audio442498$19(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem;
    SubMenu subMenu;
    MenuItem shuffleSubMenuItem;
    MenuItem repeatMenuItem;
    SubMenu repeatSubMenu;
    MenuItem repeatSubMenuItem;
    int subMenuId;

    // Setup Shuffle sub-menu
    shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Ticks the shuffle entry that matches the stored mode. Any mode other than SEQUENTIAL
        // ticks shuffle_mode_on.
        subMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on;
        shuffleSubMenuItem = subMenu.findItem(subMenuId);
        if (shuffleSubMenuItem != null) {
          shuffleSubMenuItem.setChecked(true);
        }
      }
    }

    // Setup Repeat mode sub-menu
    repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null) {
        // OFF is the default tick, replaced for ONE_TRACK and ALL_TRACKS.
        subMenuId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            subMenuId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            subMenuId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        repeatSubMenuItem = repeatSubMenu.findItem(subMenuId);
        if (repeatSubMenuItem != null) {
          repeatSubMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the menu groups stored by setAsSoundWithPermission, mapped to sound
    // types 1, 2 and 4. A grant result of 0 means granted. The track comes from
    // pendingPermissionTrack.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          startSetRingtone(pendingPermissionTrack, 1);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          startSetRingtone(pendingPermissionTrack, 2);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          startSetRingtone(pendingPermissionTrack, 4);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending fields are cleared on every result, including codes passed to super.
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart() {
    PlaylistStatus status;

    super.onRestart();
    // On return from the background, an expanded list is expanded again and a saved one is
    // reloaded if it is at most one day old.
    if (playlistExpandable) {
      AdHelper.refresh();
      status = Audio442498_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(ALARM_INTERVAL_1_DAY);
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
    // Set while the activity is being recreated for a configuration change, and reset by the next
    // onPause.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    View scrollView;
    if (pendingItem != null) {
      savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
    }
    savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
    savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    // Scroll is read from the live dialog so a rotation keeps the reading position. The dialog is
    // filled in onPrepareDialog.
    if (showingTrackInfo && trackInfoView != null) {
      scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
    savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
    savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onStart() {
    IntentFilter filter;

    super.onStart();
    // The player type is read again on each start, so a changed preference applies on return.
    streamType = PodcastPreferences.getPlayerType(this);
    // Binds the player and the cache service once per start. The start intent carries PLAYER_TYPE
    // 0, and flag 1 is BIND_AUTO_CREATE.
    if (!serviceBound && !bindPendingFlag) {
      bindPendingFlag = true;
      Intent startIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playbackConnection, 1);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
    }

    // Each receiver registers only if none is registered, so repeated starts without a stop do not
    // register twice.
    if (audioServiceReceiver == null) {
      filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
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

    if (ringtoneReceiver == null) {
      filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Syncs the controls now. If the service is not yet connected they show the reset state until
    // onServiceConnected.
    refreshControls();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves an expandable list on stop unless the manager is already saving.
    if (playlistExpandable && !Audio442498_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding resets both flags so the next onStart binds again.
    if (serviceBound)
    {
      unbindService(playbackConnection);
      serviceBound = false;
      bindPendingFlag = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cleared views force fresh lookups after restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
    // The blink starts again from onServiceConnected after the next onStart binds.
    stopBlinking();
  }

  @Override
  protected void onToolbarSwatchReady(int i, int j)
  {
    // -1 means no swatch colour, leaving the background as it is. j is passed on, where -1 again
    // means use the theme colour.
    if (i != -1)
    {
      toolbarColor = i;
      LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearlayout != null)
      {
        linearlayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(j);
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
    public void onReceive(Context context, Intent intent)
    {
      String s = intent.getAction();
      if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(s))
      {
        "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(s);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Loaded and expanded lists are handled the same way: stored modes override the list's own,
      // applyPlaylist and setupList run, and the service takes the list when allowed. Only the
      // loaded path saves at once. NOT_LOADED, for a missing or too old file, falls back to
      // expanding from resources.
      String s = intent.getAction();
      // The service follows the new list only if it has no playlist or its list isSameAs the one
      // held before this broadcast. That is why the check runs before the playlist field is
      // replaced below.
      if ("com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
      {
        boolean applyToService = true;
        // Example: the service holds a list from another screen. isSameAs fails, so it keeps its
        // own list and only applyPlaylist's rules apply.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        {
          applyToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio442498_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          setupList();
          updateModeIndicators();
          // Saves the freshly loaded list, which carries the modes applied above.
          savePlaylist();
          if (applyToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshControls();
          // Restarts the blink if the service is paused on the new list.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
        return;
      }
      if ("com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
      {
        expandPlaylist();
        return;
      }
      if ("com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
      {
        boolean applyToService = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        {
          applyToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Audio442498_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          setupList();
          updateModeIndicators();
          if (applyToService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The animation stops even when no expanded list was available.
        stopRefreshAnimation();
        return;
      }
      if (!"com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
              && "com.jalvomex.nadadering.mobilelegends.Audio442498.PlaylistManager.broadcast.ERROR".equals(s))
      {
        String statusName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus playliststatus = PlaylistStatus.valueOf(statusName);
          switch (playliststatus)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              // A failed expand also stops the refresh animation.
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
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String s = intent.getAction();
      // Broadcasts are ignored unless the service plays this list, so another screen's playback
      // does not change these controls.
      if (!isPlayingCurrentPlaylist())
      {
        return;
      }
      if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(s))
      {
        String stateName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
        intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
        // valueOf throws NullPointerException for a missing STATE extra and
        // IllegalArgumentException for an unknown name, so senders must include a valid state.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
          // Preparing shows the pause button and the service's text, and zeroes the progress.
          case Preparing:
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
            setCurrentTime("0:00");
            break;

          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop, a shown track title is blanked, but no_track is kept.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          case Playing:
            // Playing re-syncs everything, which also restarts the progress updater.
            refreshControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }
        // Every state change redraws the rows and re-syncs their cache marks.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        startCacheSync();
        return;
      }
      if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(s))
      {
        if (seekBar != null)
        {
          int i = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
          seekBar.setProgress(i);
          setCurrentTime(TimeFormatter.format(i));
        }
        return;
      }
      if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
      {
        String nowPlayingText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text is blanked when the service is stopped and a
        // title is showing, so a stopped player shows no stale track name.
        if (nowPlayingText != null && nowPlayingText.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
        return;
      }
      if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(s)
              && "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(s))
      {
        String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Runs on a worker thread and reads playlist, cacheService and audioService directly, checking
   * isCancelled between items. It returns whether any cache state changed, and onPostExecute, on
   * the main thread, redraws rows only then.
   */
  final class CacheSyncTask extends AsyncTask
  {

    @Override
    protected final Object doInBackground(Object[] aobj)
    {
      boolean changed = false;
      if (playlist != null && cacheService != null)
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null)
        {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          // For another list AudioItem.empty() stands as the current item, so no row counts as
          // current.
          AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (cacheService.contains(uri))
              {
                CacheItem cacheItem = cacheService.getItem(uri);
                // A cached mark is dropped if caching is off or the file is gone.
                if (cacheItem.cached)
                {
                  if (!cacheEnabled || !isCachedFile(Audio442498.this, uri))
                  {
                    cacheService.setCached(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheEnabled && isCachedFile(Audio442498.this, uri))
                  {
                    cacheService.setCached(uri, true);
                  }
                  else
                  {
                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // With auto-download on, QUEUED entries are queued again, but only cacheable,
                // non-live items.
                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                {
                  if (item.isCacheable() && !item.type.isLive())
                  {
                    cacheService.queueDownload(item.uri);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                {
                  cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current row takes its mark from the player: STREAMING or PLAYING while
              // playing, PAUSED while paused. Other states leave it unchanged.
              if (samePlaylist && isCurrent)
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
                cacheService.setState(uri, playStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player only the cached and downloaded reconciliation runs, and playing marks
          // are left as they are.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.uri;
              if (cacheService.contains(url))
              {
                CacheItem cacheItem = cacheService.getItem(url);
                if (cacheItem.cached)
                {
                  if (cacheEnabled && isCachedFile(Audio442498.this, url))
                  {
                    continue;
                  }
                  cacheService.setCached(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (cacheEnabled && isCachedFile(Audio442498.this, url))
                  {
                    cacheService.setCached(url, true);
                  }
                  else
                  {
                    cacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object aobj)
    {
      Boolean changed = (Boolean) aobj;
      // A cancelled task or an unchanged result skips the redraw.
      if (!isCancelled() && changed && recyclerView != null)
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
