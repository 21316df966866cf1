/*
 * Shows one audio playlist in a RecyclerView with a control bar, and drives playback through a
 * bound AudioService while a bound AudioCacheService tracks downloads and per-track cache states.
 * The playlist is built from four resource arrays or, when those describe an expandable playlist,
 * is loaded, expanded and saved by Audio442193_PlaylistManager, which answers through local
 * broadcasts. The playlist field is the shared state: receivers replace it, it is handed to the
 * service, and isPlaylistActive compares it with the service's playlist before broadcasts or
 * controls act. onStart binds and registers; onStop may save, then unbinds and unregisters, so
 * service calls must allow for a null or stale service.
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
 * Acts as its own click listener for the control buttons, and as the row-click and
 * row-context-menu listener handed to PlaylistAdapter in refreshPlaylistAdapter.
 */
public class Audio442193 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Forms the resource path "Audio442193/playlist_" plus this id in both expandPlaylist and
    * onCreate, so the two builders produce playlists with the same path.
    */
   private static final String PLAYLIST_ID = "867437_245788_442193";
   /**
    * One file name is used for every manager request (load, save, expand and the service's reload
    * intent), so all of them read and write the same saved playlist.
    */
   private static final String PLAYLIST_FILENAME = "Audio442193_playlist.json";
   /**
    * Managed dialog ids for showDialog. The progress dialog is shown first, and its
    * onPrepareDialog step starts the fetch whose result later replaces it with the info dialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
   /**
    * Context-menu actions are stored as the menu item's group id, while the item id carries the
    * row position; onContextItemSelected switches on the group id.
    */
   private static final int CONTEXT_MENU_RINGTONE = 1;
   private static final int CONTEXT_MENU_NOTIFICATION = 2;
   private static final int CONTEXT_MENU_ALARM = 3;
   private static final int CONTEXT_MENU_SHARE = 4;
   private static final int CONTEXT_MENU_TRACK_INFO = 6;
   private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
   private static final int CONTEXT_MENU_MANUAL_DOWNLOAD = 12;
   private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_MENU_AUTO_PLAY = 14;
   private static final int CONTEXT_MENU_AUTO_PLAY_STREAM = 15;
   private static final int CONTEXT_MENU_PAUSE = 16;
   private static final int CONTEXT_MENU_STOP = 17;
   private static final int CONTEXT_MENU_REWIND = 18;
   private static final int CONTEXT_MENU_DELETE = 19;
   /**
    * The three codes double as pendingType values and as runtime permission request codes, so
    * onRequestPermissionsResult can tell which sound type to set once storage access is granted.
    */
   private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
   private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
   private static final int REQUEST_ALARM_PERMISSIONS = 3;
   /**
    * Request code for the system write-settings screen opened with startActivityForResult;
    * onActivityResult checks it to resume a pending ringtone request.
    */
   private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
   // State saved when the activity moves to the background
   private static final String LIST_INDEX = "listIndex";
   /**
    * PLAYER_STATE and CURRENT_TRACK are written together with LIST_INDEX into the activity's own
    * preferences by savePlaylistState; the two mode keys below live instead in the named file
    * returned by getPrefs.
    */
   private static final String PLAYER_STATE = "playerState";
   private static final String CURRENT_TRACK = "currentTrack";
   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String REPEAT_MODE = "REPEAT_MODE";

   private static boolean initialized = true;
   // Parent checker
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private int toolbarColor;
   private String statusText;
   // Audio service and state
   private AudioService audioService;
   /**
    * Null means not registered: onStart creates and registers a receiver only when this is null,
    * and onStop unregisters it and sets it back to null, so each start cycle has at most one
    * registration.
    */
   private AudioServiceReceiver audioServiceReceiver;
   // Cache service and state
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * The most recent sync task. Each startCacheSync call replaces it, and onStop cancels the one
    * held here.
    */
   private CacheSyncTask cacheTask;
   // Track info dialog
   private View trackInfoView;
   /**
    * Scroll offset of the description area. onSaveInstanceState reads it from the live dialog, and
    * onPrepareDialog scrolls back to it after layout.
    */
   int trackInfoScrollY;   // For saving and restoring
   /**
    * These strings are filled by fillTrackInfo, kept across recreation through the instance bundle
    * and rendered by onPrepareDialog, where a null or empty value hides that section's heading,
    * divider and text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The track whose info is being fetched. It is set before the progress dialog is shown, read by
    * onPrepareDialog to start the fetch, cleared by showTrackInfo or a cancel, and kept across
    * recreation as a parcelable.
    */
   AudioItem pendingItem;
   /**
    * The running fetch task, held so that cancelling the progress dialog or onDestroy can cancel
    * it; null when no fetch is running.
    */
   TrackInfoTask infoTask;
   /**
    * The last stream URI recorded as failing; isNewBadHtml compares against it so that a failing
    * page is not fetched again. volatile makes a write from any thread visible to readers on other
    * threads.
    */
   volatile String lastBadHtml;
   /**
    * Set from Playlist.isExpandable over the type and file arrays. It decides between going
    * through the manager and building the playlist directly, and also whether onStop saves and
    * onRestart checks the manager's status.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track plays once both the playlist and the service are present;
    * onServiceConnected and refreshPlaylistAdapter clear it after acting on it.
    */
   private boolean playFirstPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;       // For animating the refresh action
   private boolean progressPending;        // Waiting for the options menu before starting the animation
   private boolean needRefreshAction;      // Is there a refresh menu item in the options menu
   /**
    * True while the track-info dialog should be on screen. The dialog's OK and cancel handlers
    * clear it, it survives recreation, and onCreate uses it to choose the load age.
    */
   boolean showingTrackInfo;
   /**
    * The playlist shown in the list. It may be the very object the service plays, because
    * onServiceConnected adopts the service's instance when isSameAs matches.
    */
   private Playlist playlist;
   private CacheBinding cacheBinding;
   private SeekBar seekBar;
   private TextView currentTimeView;       // For blinking
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not yet read; onCreate fills it with the label's string resource id.
    */
   int labelResId = -1;
   /**
    * These two carry a ringtone request across the permission dialog or the settings screen. A
    * value of -1 in either means no request is pending, and the outcome paths reset both to -1.
    */
   private int pendingType = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences on each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created once by showToast and then reused, so each new message sets the text of the same
    * Toast.
    */
   private Toast toast = null;
   /**
    * Starting tint for the control icons and text, kept until applyToolbarTheme derives the colors
    * in onCreate and again in onToolbarSwatchReady.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * serviceBound turns true only in the connect callback. bindRequested is therefore set before
    * bindService, which stops onStart from binding a second time while a connection is still
    * pending. onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   // Context menu
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * Chooses between pinning the share action to the toolbar and removing it from the options
    * menu.
    */
   private boolean showShareAction = true;
   /**
    * The visibility the blinker applies on its next tick; it flips on every tick.
    */
   private boolean blinkVisible = false;
   // Timing for UI updates
   private final Handler handler = new Handler();
   private int rotation = -1;
   // Intent extras
   private int autoPlayIndex = -1;

   /**
    * Connection to AudioService. On connect it reconciles playlists: the service's playlist is
    * adopted when it is the same playlist as ours, ours is handed over when the service has none,
    * and a service busy with another playlist is left alone. It then runs any pending autoplay and
    * refreshes the mode indicators.
    */
   private ServiceConnection playlistConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // We've bound to AudioService, cast the IBinder and get AudioService instance
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         refreshPlayerControls();
         // Restart blinking if we're paused
         if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // Using the service's instance keeps the rows showing the service's current track
               // and shuffle order, instead of a separate copy that could drift.
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               // The service has no playlist yet, so give it ours
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // The autoplay extra is used here or in refreshPlaylistAdapter, whichever first has
            // both the playlist and the service. Resetting it to -1 makes it play only once. As
            // there, the track starts only when the service is stopped, or paused on a different
            // playlist.
            if (autoPlayIndex >= 0) {
               // For example, with autoPlayIndex 3 and the service paused on another playlist,
               // track 3 of ours starts. If the service is playing, nothing starts, yet the index
               // is still cleared.
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                  playTrackAt(autoPlayIndex);
               }
               autoPlayIndex = -1;
               playFirstPending = false;
            }
            else if (playFirstPending) {
               playTrackAt(0);
               playFirstPending = false;
            }
         }

         // The indicators read the stored modes, so they show the saved choice even before a
         // playlist has loaded.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; the audioService field keeps its last reference until
         // onDestroy clears it.
         serviceBound = false;
      }
   };

   /**
    * Connection to AudioCacheService. It selects the shared cache file, merges this screen's own
    * file into it, and then syncs row states, so the sync sees the merged entries.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         cacheService.useCache("audio_cache.dat");
         cacheService.mergeCache("Audio442193_cache.dat");
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Clearing cacheBound keeps onStop from unbinding a connection that is already gone.
         cacheBound = false;
         cacheBinding = null;
      }
   };

   // Toggles the current time display while paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   // Timing for UI updates
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int pos = audioService.getCurrentPosition();
               // -1 means the service reports no position; the label then reads 0:00.
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  setCurrentTime(TimeFormatter.format(pos));
               }
               else {
                  seekBar.setProgress(pos);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying()) {
                  // Update again in one second
                  seekBar.postDelayed(Audio442193.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the share text. For title "Song", album "", artist "Band" and year "1999", the inner
    * text is "Song (Band, 1999)", and a web URI is then appended after a space. With no title only
    * the URI is used, and a null item gives empty inner text. The result is always wrapped in the
    * listening_to string.
    */
   private String describeTrack(AudioItem audioItem) {
      String msg = "";
      if (audioItem != null) {
         // The text will look like: Song Title (Album, Artist, Year), followed by the URI for web items
         String msgTitle = audioItem.title;
         if (msgTitle != null && msgTitle.length() > 0) {
            String msgAlbum = audioItem.album;
            String msgArtist = audioItem.artist;
            String msgYear = audioItem.year;
            boolean haveAlbum = (msgAlbum != null && msgAlbum.length() > 0);
            boolean haveArtist = (msgArtist != null && msgArtist.length() > 0);
            boolean haveYear = (msgYear != null && msgYear.length() > 0);
            // The parenthesis is added only when at least one of album, artist and year is
            // non-empty, so a bare title never gets "()".
            if (haveAlbum || haveArtist || haveYear) {
               msg = msgTitle + " (";
               // With an album present, the artist and the year each follow after ", " when they
               // exist; without an album, the artist or else the year comes first.
               if (haveAlbum) {
                  msg += msgAlbum;
                  if (haveArtist) {
                     msg += ", ";
                     msg += msgArtist;
                  }

                  if (haveYear) {
                     msg += ", ";
                     msg += msgYear;
                  }

               }
               else if (haveArtist) {
                  msg += msgArtist;
                  if (haveYear) {
                     msg += ", ";
                     msg += msgYear;
                  }

               }
               else if (haveYear) {
                  msg += msgYear;
               }

               msg += ")";
            }
            else {
               msg = msgTitle;
            }

            // Only titled items get the web URI appended here; an untitled item already shows its
            // URI as the whole text.
            if (audioItem.hasWebUri()) {
               if (msg.length() > 0) {
                  msg += " ";
               }

               msg += audioItem.uri;
            }

         }
         else {
            // No title, so we just use the URI
            String msgUri = audioItem.uri;
            if (msgUri != null && msgUri.length() > 0) {
               msg = audioItem.uri;
            }

         }

      }

      return getString(R.string.listening_to, msg);
   }

   /**
    * Second step of setting a sound, reached once WRITE_SETTINGS is available. It checks the
    * storage permission and sets the sound at once if that permission is granted. Otherwise it
    * asks for it, showing a rationale dialog first when the platform suggests one. The type is
    * used as the request code, and the type and position are stored so onRequestPermissionsResult
    * knows what to set.
    */
   private void applyRingtoneOrPermission(int type, int position) {
      pendingType = type;
      pendingTrackIndex = position;
      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                    // The same listener serves both buttons: OK issues the request
                                    // with the stored type as its code, and any other button drops
                                    // the pending request.
                                    switch (which) {
                                       case DialogInterface.BUTTON_POSITIVE:
                                          ActivityCompat.requestPermissions(Audio442193.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                          break;

                                       case DialogInterface.BUTTON_NEGATIVE:
                                          pendingType = -1;
                                          pendingTrackIndex = -1;
                                          break;

                                       default:
                                          pendingType = -1;
                                          pendingTrackIndex = -1;
                                    }

                                 }
                              }
               , new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     pendingType = -1;
                     pendingTrackIndex = -1;
                  }

               });
         }
         else {
            // The result arrives in onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }

      }
      else {
         // Maps the request code to a RingtoneManager type; an unknown code sets nothing but still
         // clears the pending values below.
         switch (type) {
            case REQUEST_RINGTONE_PERMISSIONS:
               setRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;

            case REQUEST_NOTIFICATION_PERMISSIONS:
               setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case REQUEST_ALARM_PERMISSIONS:
               setRingtone(position, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         pendingType = -1;
         pendingTrackIndex = -1;
      }

   }

   /**
    * The manager loads the file in the background and answers through PlaylistManagerReceiver.
    * maxAgeMillis is passed on as the oldest age accepted, one day or 0.
    */
   private void loadPlaylistFile(long maxAgeMillis) {
      Intent loadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.action.LOAD", null, this, Audio442193_PlaylistManager.class);
      loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
      // receiver expand the playlist from resources instead.
      startService(loadIntent);
   }

   /**
    * Prepares the dialog fields for a live stream. Artist, album and year are always cleared, so
    * those sections stay hidden, and the description comes from the item.
    */
   private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
      String description;
      // Comparing by reference with the TrackMetadata.empty() instance treats that shared object
      // as no metadata, the same as null.
      if (metadata != null && metadata != TrackMetadata.empty()) {
         String separator = System.getProperty("line.separator");
         if (metadata.getSongTitle().length() > 0) {
            // With a song title present, the dialog title becomes the item title, a blank line and
            // then the current song.
            trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
         }
         else {
            trackInfoTitle = audioItem.title;
         }

         // Builds five lines joined by the platform line separator: online or offline (any
         // non-zero status counts as online), current and unique listeners, peak, maximum, and
         // bitrate.
         description = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
         description += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator;
         description += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
         description += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
         description += getString(R.string.metadata_bitrate, metadata.bitrate);
      }
      else {
         trackInfoTitle = audioItem.title;
         description = "";
      }

      trackInfoShoutcast = description;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.description;
   }

   /**
    * Ends a fetch by clearing infoTask and pendingItem first, which marks it as done. The view
    * work is posted to the handler so it runs on the UI thread whichever thread calls this. The
    * progress dialog is removed before the info dialog opens, and the scroll is reset to the top.
    */
   void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
      infoTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_TRACK_INFO_PROGRESS);
               fillTrackInfo(audioItem, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewBadHtml(audioItem.uri);
            }
         });
      }

   }

   /**
    * SEQUENTIAL restores the shuffle icon with the secondary tint. SHUFFLE keeps the current
    * drawable and tints it primary. Any other value falls back to the secondary look and returns
    * early.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton buttonImage = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (buttonImage != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = secondaryColor;
               break;

            case SHUFFLE:
               color = primaryColor;
               break;

            default:
               buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         buttonImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Applies the shuffle mode to our playlist and to the service's playlist, stores it and updates
    * the indicator. The two playlists may be one object, which is why the service's list is
    * shuffled only when its order differs from ours: after our shared list has just been shuffled,
    * hasSameOrder is true and a second shuffle is skipped.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
      // Change an existing playlist
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      // Change the playlist the service is playing
      Playlist audioPlaylist;
      if (audioService != null) {
         audioPlaylist = audioService.getPlaylist();
      }
      else {
         audioPlaylist = null;
      }
      if (audioPlaylist != null) {
         audioPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
            audioPlaylist.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      // The mode is stored by enum name, and getShuffleMode parses it back with valueOf.
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }
      // A null or empty message skips the toast; the options-menu items pass null.
      if (toastMsg != null && toastMsg.length() > 0) {
         showToast(toastMsg);
      }
   }

   /**
    * OFF shows the repeat icon with the secondary tint, ONE_TRACK shows the repeat-one icon and
    * ALL_TRACKS the repeat icon, both with the primary tint. Any other value falls back to the OFF
    * look and returns early.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (buttonImage != null) {
         int color;
         switch (mode) {
            case OFF:
               buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = secondaryColor;
               break;

            case ONE_TRACK:
               buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = primaryColor;
               break;

            case ALL_TRACKS:
               buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               // The colorPrimary filter set here is replaced by the SRC_IN filter at the end of
               // the method, because an ImageView holds a single color filter.
               buttonImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = primaryColor;
               break;

            default:
               buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         buttonImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Sets the repeat mode on the service, then on our playlist, then on the indicator and the
    * stored preference, following the same pattern as setPlaylistMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      // Change an existing playlist
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE, mode.name());
            editor.commit();
         }
      }

      if (toastMsg != null && toastMsg.length() > 0) {
         showToast(toastMsg);
      }

   }

   /**
    * One listener handles both buttons and tells them apart by its which argument; the cancel
    * listener covers dismissal by cancellation, such as a back press.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * The pause button shows only when the service is playing and its playlist is ours; otherwise
    * the play button shows, so playback of another playlist leaves play visible here. Both button
    * views are looked up once and cached.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean showPause = isPlaying && isPlaylistActive();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }

      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }

      }

   }

   /**
    * Returns false when the cache service is not bound or the name is empty; otherwise returns
    * whether a file exists at the path the service gives for this name. CacheSyncTask calls this
    * from its background thread.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
   }

   /**
    * True for a non-null URI that differs from the last failing one; null never counts as new.
    */
   private boolean isNewBadHtml(String html) {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Starts the WRITE_SETTINGS step. That permission cannot be granted from the runtime dialog, so
    * OK opens the system settings screen for this package, and onActivityResult resumes with the
    * stored type and position.
    */
   private void askWriteSettingsPermission(int type, int position) {
      pendingType = type;
      pendingTrackIndex = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                 case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                    break;

                                 case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                 default:
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                              }

                           }
                        }
         , new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               pendingType = -1;
               pendingTrackIndex = -1;
            }

         });
   }

   /**
    * Hands a newly loaded or expanded playlist to the service without losing its place. If the
    * service's playlist neither matches ours nor is the same playlist as the new one, the service
    * stays on its own. Otherwise the current track is carried over, the playback state copied, and
    * the new list set on the service. With no service playlist, the new list is set directly.
    */
   private void syncPlaylistFromService(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist existingPlaylist = audioService.getPlaylist();
         if (existingPlaylist != null) {
            Playlist.prepare();
            if (!existingPlaylist.matches(playlist)) {
               if (!existingPlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // Keep the current track of the service's playlist in the new playlist
               int matchIndex = existingPlaylist.getCurrentIndex();
               // The service playlist's index is kept only when its item is the service's current
               // item. Otherwise the current item is looked up in the new list, first as an item
               // and then by URI. For example, a track that was at index 4 and now sits at index 2
               // gets index 2.
               if (matchIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(matchIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     matchIndex = newPlaylist.indexOf(currentItem);
                     if (matchIndex == -1) {
                        // Try again by finding the URI
                        matchIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }

                  }
                  else {
                     matchIndex = -1;
                  }

               }

               // An index of -1, or one outside the list, leaves the new playlist's own current
               // index unchanged.
               if (newPlaylist.isValidIndex(matchIndex)) {
                  newPlaylist.setCurrentIndex(matchIndex);
               }

            }

            // Save the playback state
            newPlaylist.playerState = audioService.getState();
         }

         // Reached when the service had no playlist, or when the two lists belong together.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }

   }

   /**
    * Ignores null or empty text.
    */
   private void showToast(String msg) {
      if (msg != null && msg.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(msg);
            toast.show();
         }

      }

   }

   /**
    * A textColor of -1 means none was given, so the primary color comes from the toolbar theme
    * attribute; if no such theme exists, primaryColor keeps its current value. The secondary color
    * is derived from the same theme, or else equals the primary one. Play, pause, previous, next,
    * the title and both times take the primary tint, and the two mode indicators take the
    * secondary tint.
    */
   private void applyToolbarTheme(int textColor) {
      if (textColor == -1) {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      }
      else {
         primaryColor = textColor;
      }
      secondaryColor = primaryColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
      }

      ImageView buttonImage;
      buttonImage = (ImageView) findViewById(R.id.play);
      if (buttonImage != null) {
         buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      buttonImage = (ImageView) findViewById(R.id.pause);
      if (buttonImage != null) {
         buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView;
      textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      buttonImage = (ImageView) findViewById(R.id.prev);
      if (buttonImage != null) {
         buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      buttonImage = (ImageView) findViewById(R.id.next);
      if (buttonImage != null) {
         buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
      if (buttonImage != null) {
         buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (buttonImage != null) {
         buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

   }

   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the position is valid,
    * the track is not live and, for a ringtone, that the device has telephony; each failure shows
    * its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
    * type, and its broadcasts go to SetRingtoneReceiver.
    */
   private void setRingtone(int position, int type) {
      String mediaStateString = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(mediaStateString)) {
         if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
               audioItem = playlist.getItem(position);
            }

            if (audioItem != null) {
               if (audioItem.type.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }

            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }

   }

   private void setTotalTime(String totalTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }

   }

   /**
    * Makes the given row current and asks the service to play it. The playlist is handed over
    * first so the index refers to our list. When the service is not bound yet, it binds with the
    * same intent and returns, leaving the control refresh to the connection callback.
    */
   private void playTrackAt(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      // The item comes from the adapter, so nothing plays before refreshPlaylistAdapter has set
      // one up.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem selectedItem = null;
      if (adapter != null) {
         selectedItem = (AudioItem) adapter.getItem(position);
      }

      if (selectedItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
         startService(intent);
         // Forgetting the title view makes the next setTrackTitle look it up again.
         trackTitleView = null;
         // Make sure the service is bound
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         refreshPlayerControls();
      }

   }

   private void setCurrentTime(String currentTime) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }

   }

   /**
    * Returns "audio_event".
    */
   private static String buildEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Names only the three RingtoneManager types used by setRingtone; any other type throws.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
      }
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
   }

   /**
    * statusText keeps the last title even when there is no view; refreshPlayerControls checks it
    * and onSaveInstanceState stores it.
    */
   private void setTrackTitle(String trackTitle) {
      statusText = trackTitle;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }

   }

   /**
    * The playlist shell is handed to the manager through its static setter before the service
    * starts. Its id is the class name, the same id the resource-built playlist gets in onCreate,
    * so isSameAs matches between the two. The result arrives as a PLAYLIST_EXPANDED broadcast.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442193_PlaylistManager.class);

      // The shell carries only the path, source, modes and owner class; the track data is sent to
      // the manager as resource-array extras on the intent.
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.path = "Audio442193/playlist_" + PLAYLIST_ID;
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      // The stored modes are used, so the expanded list keeps the user's shuffle and repeat
      // choice.
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio442193_PlaylistManager.setCurrentPlaylist(builder.build());
      expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442193_track_files);
      expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442193_track_titles);
      expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442193_track_descriptions);
      expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442193_track_types);
      expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      // Asks the manager to save the result, so later starts can load the file instead of
      // expanding again.
      expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      // We have a refresh action to start and stop
      startRefreshAnimation();
   }

   /**
    * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
    */
   private void startCacheSync() {
      // Each call creates a new task, because an AsyncTask runs only once; the task reads this
      // activity's fields from its background thread.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
   }

   /**
    * Shows the current playlist. It creates the adapter on first use and otherwise swaps in the
    * playlist, then resyncs cache states and restores the saved scroll row. With both playlist and
    * service present, it runs a pending autoplay or play-first request once, and only if the
    * service is stopped or paused on another playlist. Without the service, the request stays
    * pending for onServiceConnected.
    */
   void refreshPlaylistAdapter() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442193));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      startCacheSync();

      // Restore the scroll position saved before the refresh
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      // LIST_INDEX is written by savePlaylistState, for example before a refresh; 0 is used when
      // nothing was saved.
      if (prefs != null) {
         int listIndex = prefs.getInt(LIST_INDEX, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }

      }

      if (playlist != null && audioService != null) {
         if (autoPlayIndex >= 0) {
            boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
               playTrackAt(autoPlayIndex);
            }

            autoPlayIndex = -1;
         }
         else if (playFirstPending) {
            boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
               playTrackAt(0);
            }

         }
         else {
            // Nothing is pending, so playFirstPending is left as it is.
            return;
         }

         playFirstPending = false;
      }

   }

   /**
    * Named file that holds the shuffle and repeat modes, kept apart from the activity's own
    * preferences, which hold the scroll and track state.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = getPrefs();
      // Reads the stored enum name, using OFF when none is stored; an unknown name makes valueOf
      // throw. The fallbacks below apply only when no preferences object is returned.
      Playlist.RepeatMode mode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
      if (mode == null) {
         if (playlist != null) {
            return playlist.repeatMode;
         }
         if (audioService != null) {
            return audioService.getRepeatMode();
         }
         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode mode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
      if (mode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   private void savePlaylistState() {
      if (layoutManager != null) {
         // Saves the first fully visible row; NO_POSITION, as in an empty list, is stored as 0.
         int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(LIST_INDEX, firstVisibleItem);
               if (playlist != null) {
                  // playerState is written by enum name, and the current index may be -1.
                  editor.putString(PLAYER_STATE, playlist.playerState.name());
                  editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
               }

               editor.commit();
            }

         }

      }

   }

   /**
    * The gate used by the controls, receivers and menus: the service exists, we have a playlist,
    * and isSameAs matches the service's playlist.
    */
   private boolean isPlaylistActive() {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * From Android M onward, writing system settings needs an explicit grant; earlier versions
    * always allow it.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * A missing TelephonyManager counts as telephony being present. PHONE_TYPE_NONE, as on devices
    * without a phone radio, means none, which hides the ringtone entry and blocks setting a
    * ringtone.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh item's action view to show progress. Before onCreateOptionsMenu has found
    * the item, it sets progressPending instead; menu creation replays that flag and the instance
    * bundle keeps it.
    */
   void startRefreshAnimation() {
      boolean pending;
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         pending = false;
      }
      else {
         // Wait until the options menu has been created
         pending = true;
      }
      progressPending = pending;
   }

   /**
    * Clears the seek bar and the time label when playback stops.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Collapses the refresh action view and clears any pending start.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressPending = false;
   }

   /**
    * Brings the control bar in line with the service. The seek bar is looked up again each time
    * because onStop drops it. For our active playlist it sets the range, position, times and
    * button state, and restarts the progress ticker while playing; otherwise it disables the bar
    * and shows the no-track state.
    */
   private void refreshPlayerControls() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
               // The service's now-playing text replaces the title only when no title view is
               // cached yet, no title was set, or the title reads no_track; other text already
               // shown stays while the view is cached.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               String time;
               int pos = audioService.getCurrentPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  time = TimeFormatter.format(pos);
               }
               else {
                  seekBar.setProgress(0);
                  time = "0:00";
               }

               setCurrentTime(time);
               int dur = audioService.getDuration();
               // A duration of -1 shows 0:00.
               setTotalTime(dur != -1 ? TimeFormatter.format(dur) : "0:00");
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }

            }
            else {
               seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each refresh. Only user drags seek, and
            // only when our playlist is the active one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });

            // audioService is non-null here, because isPlaylistActive has checked it.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            // Also reached when the service is playing another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The selected track may have changed
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         }
      }
   }

   /**
    * The playlist travels through the manager's static slot rather than the intent, so it is set
    * just before the SAVE request starts.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.action.SAVE", null, this, Audio442193_PlaylistManager.class);
      saveIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio442193_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Runs only once the time view has been found, and leaves the time visible so that stopping
    * mid-blink does not keep it hidden.
    */
   void stopBlinking() {
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }

      playTrackAt(position);
      buildEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the row's menu with the action as the group id and the row position as the item id.
    * Track info is offered only for a non-null item, and the ringtone entry also needs telephony.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem selectedItem = playlist.getItem(position);
         if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
         }

      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio442193_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * The parent activity class names come from a string-array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Handles the return from the write-settings screen. When the grant is now present and a
    * request is pending, it moves on to the storage-permission step; otherwise the request is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
         if (canWriteSettings()) {
            // We have just been granted WRITE_SETTINGS permission
            if (pendingType != -1 && pendingTrackIndex != -1) {
               applyRingtoneOrPermission(pendingType, pendingTrackIndex);
            }

         }
         else {
            pendingType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles control bar clicks. Play hands over our playlist and plays its current index, or 0
    * without a playlist; pause and stop go straight to the service. Previous and next drive the
    * service only for our active playlist; otherwise they just move our playlist's current row and
    * redraw the list.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
               startService(intent);
               buildEventName();
               getActivityTitleForAnalytics();
            }

         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev) {
            if (isPlaylistActive()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

            }
         }
         else if (id == R.id.next) {
            if (isPlaylistActive()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and announces the new one in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  // Change to repeat current song
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  // Change to repeat all
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  // Change to off
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }

      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The context menu stores the track position as the item id and the action as the group id
      // (see onCreateContextMenu). The id read here is therefore a playlist index, not a menu
      // resource id.
      int position = item.getItemId();
      // A position of -1 passes the item on to the base class.
      if (position != -1) {
         switch (item.getGroupId()) {
            // Shows the progress dialog; its onPrepareDialog step reads pendingItem and starts the
            // fetch.
            case CONTEXT_MENU_TRACK_INFO:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     audioItem.type.isLive();
                     pendingItem = audioItem;
                     showDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
               return true;

            // Each sound type runs the same chain: the system write-settings screen if needed,
            // then the storage permission, then setRingtone. For example, on Android M without the
            // grant, choosing Ringtone opens the settings screen, and returning with the grant
            // leads to the storage check and then to SetRingtoneService.
            case CONTEXT_MENU_RINGTONE:
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     applyRingtoneOrPermission(REQUEST_RINGTONE_PERMISSIONS, position);
                  }
                  else {
                     askWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, position);
                  }

               }
               return true;

            case CONTEXT_MENU_NOTIFICATION:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     applyRingtoneOrPermission(REQUEST_NOTIFICATION_PERMISSIONS, position);
                  }
                  else {
                     askWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, position);
                  }

               }
               return true;

            case CONTEXT_MENU_ALARM:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     applyRingtoneOrPermission(REQUEST_ALARM_PERMISSIONS, position);
                  }
                  else {
                     askWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, position);
                  }

               }
               return true;

            case CONTEXT_MENU_SHARE:
            {
               if (shareEnabled) {
                  Intent sendIntent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        String msg = describeTrack(audioItem);
                        // Falls back to the app label text when the description is empty.
                        if (msg.length() == 0) {
                           msg = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }

                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (sendIntent != null) {
                     startActivity(sendIntent);
                  }

               }
               return true;
            }

            // Download the track and play it when the download is done
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
               // Builds a PendingIntent that plays the track once its download completes. The PLAY
               // intent carries the index, player type, playlist id, the manager's action prefix,
               // the title when present, and a second PendingIntent that reloads the saved
               // playlist file.
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                     // Each PendingIntent gets its own request code from IdGenerator.
                     // PendingIntents that differ only in their extras would otherwise resolve to
                     // the same one and keep its old extras.
                     int nextId = IdGenerator.next();
                     Playlist currentPlaylist = playlist;
                     String trackTitle = audioItem.title;
                     Intent autoPlayIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                     autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                     autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                     if (currentPlaylist != null) {
                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442193_PlaylistManager.getActionPrefix());
                     if (trackTitle != null && !trackTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", trackTitle);
                     }

                     // Intent to load the playlist when the service needs it
                     Intent loadIntent = Audio442193_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                     autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     PendingIntent playIntent = PendingIntent.getService(this, nextId, autoPlayIntent, 0);
                     if (playIntent != null) {
                        // A bound cache service takes the request directly; otherwise the DOWNLOAD
                        // action is sent to AudioCacheService with the same autoplay intent.
                        if (cacheService != null) {
                           cacheService.download(audioItem.uri, false, true, playIntent);
                        }
                        else {
                           Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", playIntent);
                           startService(downloadIntent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                     }
                     else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }

                  }

               }
            }
            return true;

            // Queues the download without playing it afterwards; live and uncacheable items are
            // skipped.
            case CONTEXT_MENU_MANUAL_DOWNLOAD:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                     if (cacheService != null) {
                        cacheService.queueDownload(audioItem.uri);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }

               }

               return true;

            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
               if (playlist != null && cacheService != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }

               }

               return true;

            // Both autoplay entries behave like a row click.
            case CONTEXT_MENU_AUTO_PLAY:
            case CONTEXT_MENU_AUTO_PLAY_STREAM:
               playTrackAt(position);
               buildEventName();
               getActivityTitleForAnalytics();
               return true;

            // Pause and stop apply only to the row that is the current track of our active
            // playlist.
            case CONTEXT_MENU_PAUSE:
               if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }

               return true;

            case CONTEXT_MENU_STOP:
               if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }

               return true;

            // For the current track of our active playlist, the service seeks to 0. In both
            // branches the cache service's int value for the track's URI is reset to 0 when the
            // service is bound, and the rows are redrawn if anything changed.
            case CONTEXT_MENU_REWIND:
               if (audioService != null && playlist != null) {
                  boolean changed = false;
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setIntValue(playlist.getUri(position), 0);
                     }
                     changed = true;
                  }
                  else if (cacheService != null) {
                     cacheService.setIntValue(playlist.getUri(position), 0);
                     changed = true;
                  }

                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }

                  }
               }

               return true;

            // Removes the cached copy, directly when the cache service is bound and through a
            // DELETE request otherwise.
            case CONTEXT_MENU_DELETE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteFromCache(audioItem.uri);
                     }
                     else {
                        Intent deleteIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                     }
                  }

               }

               return true;

            default:
               return super.onContextItemSelected(item);
         }
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Sets up the controls and the list, restores the dialog and title state, reads the autoplay
    * extra, then obtains the playlist. The playlist is loaded or built now when the manager is
    * idle, or left to the manager's broadcast when it is busy. The toolbar colors come last, so
    * the inflated controls already exist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio442193_activity_title);

      // Inflate the music controls
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      // Inflates the shared control bar into the stub; a null inflation result hides the stub.
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id defined in the inflated layout instead of replacing it.
         viewStub.setInflatedId(View.NO_ID);
         if (viewStub.inflate() == null) {
            viewStub.setVisibility(View.GONE);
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
      ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton) findViewById(R.id.next);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      // Setup the playlist
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size tells RecyclerView that content changes do not change its own size.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (labelResId == -1) {
         labelResId = ColorUtils.getLabelResId(this);
      }

      boolean restoringTrackInfo;
      // Restores the track-info dialog state. A saved pendingItem also counts as restoring, since
      // a fetch was under way.
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            restoringTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         // Restores the refresh-animation and expandable flags, so a recreation during a manager
         // run keeps the menu and the animation consistent.
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      // A recreated screen does not play the launch intent's track again.
      if (intent != null && savedInstanceState == null) {
         autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      playFirstPending = false;

      // With the manager idle, the playlist is obtained now; while the manager is loading or
      // expanding, its broadcast delivers the playlist instead.
      if (!Audio442193_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio442193_track_types, R.array.Audio442193_track_files);
         if (playlistExpandable) {
            // Loads the saved file, accepting one up to a day old, or passes 0 instead while a
            // track-info dialog is shown or being restored.
            needRefreshAction = true;
            // Accept an older saved playlist unless we're restoring the track info
            loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else {
            // Build the playlist from the resources
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // For a non-expandable playlist, the list is built synchronously from the four
            // resource arrays and shown at once.
            builder.path = "Audio442193/playlist_" + PLAYLIST_ID;
            Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio442193_track_files, R.array.Audio442193_track_titles, R.array.Audio442193_track_descriptions, R.array.Audio442193_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            trackBuilder.ownerClassName = getClass().getName();
            playlist = trackBuilder.build();
            refreshPlaylistAdapter();
         }
      }
      else {
         // On a fresh start the flags are computed here; after recreation they came from the
         // bundle.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442193_track_types, R.array.Audio442193_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Resumes the refresh animation if an expansion is still running.
         if (Audio442193_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // The volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      applyToolbarTheme(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         // The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it and
         // onSaveInstanceState can read its scroll.
         case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int whichButton) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
         }

         // Shows indeterminate progress while the fetch runs. Cancelling stops the task and
         // removes the dialog, so the next request builds a fresh one; the removal happens only
         // when a task is held.
         case DIALOG_TRACK_INFO_PROGRESS: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
            });
            return dialog;
         }

         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The share item is pinned with its icon when showShareAction is set. The refresh item is
      // kept only when needRefreshAction is set, and a pending animation starts once the item is
      // found.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareAction) {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null) {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            startRefreshAnimation();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      // Cancels a running info fetch and drops the pending item and the service reference before
      // the base teardown.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         // Scrolls to the current row only when our playlist is active and not stopped; otherwise
         // a toast says there is no current track.
         case R.id.goto_current_track:
            if (isPlaylistActive() && !audioService.isStopped()) {
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
               handled = true;
               break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         // Saving the scroll row first lets refreshPlaylistAdapter restore it when the expanded
         // list arrives.
         case R.id.refresh:
            // Remember our scroll position so we can keep it after updating
            savePlaylistState();
            // This returns quickly and broadcasts the results.
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         // The three repeat items act only when a playlist exists; without one they fall through
         // to the base class.
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         // The share text prefers the service's now-playing text, plus a web URI, when the service
         // is prepared; otherwise it describes our current row. An empty result falls back to the
         // app label.
         case R.id.share: {
            String msg = "";
            if (audioService != null && audioService.isPrepared()) {
               String text = audioService.getNowPlayingText();
               if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                  msg = getString(R.string.listening_to, text);
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.hasWebUri()) {
                  if (msg.length() > 0) {
                     msg += " ";
                  }

                  msg += audioItem.uri;
               }

            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               msg = describeTrack(playlist.getCurrentItem());
            }

            if (msg.length() == 0) {
               msg = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            handled = true;
            break;
         }

         // The shuffle items leave handled false, so the base class also sees them and decides the
         // return value.
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

         default:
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

   @Override
   protected void onPause() {
      super.onPause();
      // Saves the scroll row and track state on every pause, so refreshPlaylistAdapter can restore
      // them.
      savePlaylistState();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Runs before each showing of a managed dialog. For the info dialog it fills in the fields;
      // for the progress dialog it starts the fetch.
      switch (id) {
         case DIALOG_TRACK_INFO: {
            // The fields are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
               TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (trackTitle != null) {
                  // An empty title shows the track_has_no_title text.
                  trackTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
               // Artist, album, year, stream status and description follow one pattern: a
               // non-empty value shows the heading, divider and text, and otherwise all three are
               // hidden.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (trackArtist != null) {
                     trackArtist.setText(trackInfoArtist);
                     trackArtist.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (trackArtist != null) {
                     trackArtist.setVisibility(View.GONE);
                  }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               TextView trackAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (trackAlbum != null) {
                     trackAlbum.setText(trackInfoAlbum);
                     trackAlbum.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (trackAlbum != null) {
                     trackAlbum.setVisibility(View.GONE);
                  }
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               TextView trackYear = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (trackYear != null) {
                     trackYear.setText(trackInfoYear);
                     trackYear.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (trackYear != null) {
                     trackYear.setVisibility(View.GONE);
                  }
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView trackShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (trackShoutcast != null) {
                     trackShoutcast.setText(trackInfoShoutcast);
                     trackShoutcast.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (trackShoutcast != null) {
                     trackShoutcast.setVisibility(View.GONE);
                  }
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (trackDescription != null) {
                     trackDescription.setText(trackInfoDescription);
                     trackDescription.setVisibility(View.VISIBLE);
                     // Restore scroll position
                     final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scroller != null) {
                        // The scroll is posted so it runs after the new text is laid out; an
                        // immediate scroll could be clamped to the old content height.
                        scroller.post(new Runnable() {
                           @Override
                           public final void run() {
                              scroller.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }

                  }
               }
               else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (trackDescription != null) {
                     trackDescription.setVisibility(View.GONE);
                  }
               }

            }
         }
         break;

         // Start retrieving the data for the track info dialog
         case DIALOG_TRACK_INFO_PROGRESS: {
            // Chooses the fetch by item kind: live streams get a metadata fetch, asset tracks an
            // asset reader, and other tracks a stream reader. Each task is stored in infoTask so a
            // cancel can stop it.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
               if (audioItem.type.isLive()) {
                  // Don't fetch a stream page that already failed
                  if (isNewBadHtml(audioItem.uri)) {
                     pendingItem = audioItem;
                     MetadataFetchTask metadataTask = new MetadataFetchTask(new AudioItemCallbackA(this, audioItem));
                     infoTask = metadataTask;
                     metadataTask.execute(new String[]{audioItem.uri});
                  }
                  else {
                     // A stream page that already failed skips the fetch, and the dialog opens
                     // with empty metadata.
                     showTrackInfo(audioItem, TrackMetadata.empty());
                  }

               }
               else {
                  pendingItem = audioItem;
                  TrackInfoCallback listener = new AudioInfoDialogCallback(this, audioItem);
                  if (audioItem.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(listener);
                     infoTask = assetTask;
                     try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the item URI. For example,
                        // folder "music" and URI "a.mp3" give "music/a.mp3", while a null or empty
                        // folder uses the URI alone.
                        String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                     }
                     catch (IOException ex) {
                        // When the asset cannot be opened, the fetch is abandoned and the dialog
                        // shows what the item itself holds.
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           // Show what we know about the track
                           handler.post(new AudioItemDialogRunnable(this, audioItem));
                        }

                     }

                  }
                  else {
                     StreamInfoTask streamTask = new StreamInfoTask(listener);
                     infoTask = streamTask;
                     streamTask.execute(new String[]{audioItem.uri});
                  }

               }

            }
            else if (handler != null) {
               // With no item to look up, the progress dialog is removed and the error toast shown.
               handler.post(new TrackInfoErrorRunnable(this));
            }
         }
         break;

         default:
            break;
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the shuffle and repeat submenu items that match the stored modes each time the menu
      // opens.
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            int id = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }
            menuItem = subMenu.findItem(id);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // A grant runs setRingtone with the stored row; a denial or an empty result array sets
      // nothing. The pending values are cleared in every case.
      switch (requestCode) {
         case REQUEST_RINGTONE_PERMISSIONS:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case REQUEST_NOTIFICATION_PERMISSIONS:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case REQUEST_ALARM_PERMISSIONS:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only expandable playlists are rechecked. An EXPANDED status reruns the expansion, and a
      // SAVED status reloads the file with the one-day age limit.
      if (playlistExpandable) {
         AdHelper.refresh();
         // Check whether the playlist has been expanded or saved meanwhile
         PlaylistStatus playlistStatus = Audio442193_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
      // Marks that the instance is being kept for a configuration change; onPause resets the flag.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is taken from the live dialog and saved only while the dialog is
      // showing.
      if (showingTrackInfo && trackInfoView != null) {
         View scroller = trackInfoView.findViewById(R.id.scrollview);
         if (scroller != null) {
            trackInfoScrollY = scroller.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Read on every start, so a change made elsewhere applies when the screen returns.
      playerType = PodcastPreferences.getPlayerType(this);

      // Binds both services once per start cycle; bindRequested guards against a second bind
      // before the connection callback sets serviceBound.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         // Bind to the service now, so we can use it later
         Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
         // The bind intent carries the START action and player type 0.
         intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
         bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Listen for broadcasts from the AudioService
      if (audioServiceReceiver == null) {
         // The receivers are registered with LocalBroadcastManager, so only broadcasts sent within
         // this process reach them.
         IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      // Listen for broadcasts from the SetRingtoneService
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      // Listen for broadcasts from the playlist manager
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Refreshes the controls at once; when no service reference is held yet, this shows the
      // no-track state until onServiceConnected refreshes again.
      refreshPlayerControls();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Saves the expandable playlist unless the manager is already saving or expanding it.
      if (playlistExpandable && !Audio442193_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // Cancelling makes the sync task stop at its next loop check and skip its row update.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbind the audio service
      if (serviceBound) {
         // Unbinding clears bindRequested too, so the next onStart binds again.
         unbindService(playlistConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Don't listen for broadcasts when we're not in the foreground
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

      stopBlinking();

      // Dropped view references are looked up again after a restart.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int bgColor, int fgColor) {
      // A background color of -1 means none was given; otherwise the control bar takes it.
      if (bgColor != -1) {
         this.toolbarColor = bgColor;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }

      }

      // The foreground color, or -1 for the theme's own color, drives the control tints.
      applyToolbarTheme(fgColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   // Receiver getting broadcasts from the set ringtone service
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   // Receiver getting broadcasts from the playlist manager (saves and restores playlists)
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Handles the manager's results. LOADED and EXPANDED install the manager's static playlist
       * with the stored modes, reconcile it with the service and show it. NOT_LOADED starts an
       * expansion, and an expansion error stops the refresh animation.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced: true when the service has no playlist or
            // plays the same one as ours, meaning the new list should be handed over.
            boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The result sits in the manager's static slot; a null result leaves the current
            // playlist in place.
            Playlist loaded = Audio442193_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               // The stored modes override whatever the loaded file held.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistFromService(playlist);
               refreshPlaylistAdapter();
               updateModeIndicators();
               savePlaylist();
               if (playlistPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshPlayerControls();
               // Restart blinking if we're paused
               if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }

         }
         else if ("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // There is no saved playlist, so create it
            expandPlaylist();
         }
         else if ("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expanded = Audio442193_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               playlist = expanded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncPlaylistFromService(playlist);
               refreshPlaylistAdapter();
               updateModeIndicators();
               // Unlike the LOADED branch, no save request follows here.
               if (playlistPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

            }
            // The animation stops even when no playlist came back.
            stopRefreshAnimation();
         }
         else if ("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
            if (status != null) {
               // Status names are parsed with valueOf; only ERROR_EXPANDING changes the screen.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   // Receiver getting broadcasts from the audio cache service
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   // Receiver getting broadcasts from the audio service
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Every broadcast is ignored while our playlist is not the service's, so playback of
         // another playlist does not change these controls through this receiver.
         String action = intent.getAction();
         // Ignore broadcasts about another playlist
         if (!isPlaylistActive()) {
            return;
         }
         // State changes update the title, buttons, time and blinking, then redraw the rows and
         // resync cache states, since row cache states depend on playback.
         if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
            intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Preparing already shows the pause button and resets the time.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;

               // Stopped resets the progress and shows play; the title is cleared unless it
               // already reads no_track.
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               // Playing refreshes the whole bar, which also restarts the progress ticker.
               case Playing:
                  refreshPlayerControls();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               // Paused shows play and makes the time blink.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               default:
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            startCacheSync();

         }
         else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates move the seek bar and the time only when the bar exists.
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty text shows no_track. While the service is stopped, new text becomes an empty
            // title unless the current title is null or reads no_track.
            String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
               }
            }
            setTrackTitle(text);
         }
         else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
            // An error message replaces the title.
            String error = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   // Brings the cache states of the playlist's tracks up to date
   final class CacheSyncTask extends AsyncTask {

      /**
       * Set before execute; the task reads this activity's playlist and services from its
       * background thread.
       */
      Audio442193 activity;

      /**
       * Returns Boolean true when any cache entry changed. With the audio service present, it also
       * matches each row's play state to the service; otherwise it only reconciles download flags
       * with the files on disk. The loops check isCancelled before each item.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.playlist;
         boolean result = false;
         if (playlist != null && activity.cacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               // When ours is not the service's playlist, the current item is AudioItem.empty(),
               // so rows are compared against that instead of a real track.
               boolean inPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               result = false;
               for (int x = 0; x < count && !isCancelled(); x++) {
                  AudioItem item = activity.playlist.getItem(x);
                  if (item != null) {
                     String audioId = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);
                     if (activity.cacheService.contains(audioId)) {
                        CacheItem cacheItem = activity.cacheService.getItem(audioId);
                        // An entry marked available stays so only while caching is enabled
                        // and its file exists; otherwise it is marked unavailable.
                        if (cacheItem.cached) {
                           // For example, a cached entry whose file was deleted, or any cached
                           // entry while caching is off, is set to uncached and counts as a
                           // change.
                           if (!(cacheEnabled && activity.isCachedFileAvailable(audioId))) {
                              activity.cacheService.setCached(audioId, false);
                              result = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A finished download without the cached flag becomes cached if its
                           // file exists and caching is on, and drops to NONE otherwise.
                           if (cacheEnabled && activity.isCachedFileAvailable(audioId)) {
                              activity.cacheService.setCached(audioId, true);
                           }
                           else {
                              activity.cacheService.setState(audioId, CacheItem.CacheState.NONE);
                           }
                           result = true;
                        }

                        CacheItem.CacheState testState = cacheItem.state;
                        // With auto download on, a queued entry is sent to the download queue
                        // again, except for live or uncacheable tracks.
                        if (autoDownload && testState == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.type.isLive()) {
                              activity.cacheService.queueDownload(item.uri);
                           }
                        }
                        else if ((testState == CacheItem.CacheState.PLAYING || testState == CacheItem.CacheState.STREAMING) && (!inPlaylist || !isCurrent)) {
                           // A row still marked playing or streaming that is not the current track
                           // of the active playlist is set to STOPPED.
                           activity.cacheService.setState(audioId, CacheItem.CacheState.STOPPED);
                           result = true;
                        }
                     }

                     // The current row gets STREAMING or PLAYING while playing and PAUSED while
                     // paused, and is left unchanged in any other state.
                     if (inPlaylist && isCurrent) {
                        CacheItem.CacheState nextState;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              nextState = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              nextState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           nextState = CacheItem.CacheState.PAUSED;
                        }
                        activity.cacheService.setState(audioId, nextState);
                        result = true;
                     }
                  }
               }
            }
            else {
               // Without the audio service, only the cached flag and the DOWNLOADED state are
               // reconciled, by the same rules as above.
               int count = activity.playlist.size();
               result = false;
               for (int x = 0; x < count && !isCancelled(); x++) {
                  AudioItem item = activity.playlist.getItem(x);
                  if (item != null) {
                     String audioId = item.uri;
                     if (activity.cacheService.contains(audioId)) {
                        CacheItem cacheItem = activity.cacheService.getItem(audioId);
                        if (cacheItem.cached) {
                           if (cacheEnabled && activity.isCachedFileAvailable(audioId)) {
                              continue;
                           }
                           activity.cacheService.setCached(audioId, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheEnabled && activity.isCachedFileAvailable(audioId)) {
                              activity.cacheService.setCached(audioId, true);
                           }
                           else {
                              activity.cacheService.setState(audioId, CacheItem.CacheState.NONE);
                           }
                        }
                        result = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }

         // Boxed because the raw AsyncTask passes its result as an Object.
         return Boolean.valueOf(result);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object object) {
         Boolean update = (Boolean) object;
         // Rows are redrawn only after an uncancelled run that changed something.
         if (!isCancelled() && update && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         }

      }

   }

}
