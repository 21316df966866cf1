/*
 * Activity screen that lists a playlist of audio tracks in a RecyclerView and drives a playback
 * service and a cache service, through start intents and direct calls on their bound instances.
 * onStart binds both services and registers local broadcast receivers. Playback broadcasts update
 * the seek bar, title, play/pause buttons and a blinking time while paused, and playlist manager
 * broadcasts hand over a loaded or expanded playlist, which replaces `playlist` and is passed to
 * the service. CacheSyncTask brings each row's cache state in line with the cache settings, the
 * files on disk and the player, then redraws the list. Row context menus set a track as ringtone,
 * notification or alarm sound once permissions allow, share it, or show track info through managed
 * dialogs 3 and 2. onStop unbinds, unregisters and cancels the sync task, so onStart has to build
 * all of that again.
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
 * Receives clicks from the transport buttons in onClick, and row taps and row context menus
 * through the two PlaylistAdapter listener interfaces.
 */
public class Audio442189 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
    private static boolean enabled = true;
    /**
     * A single checker is shared by every instance of this screen, and isParentReachable delegates
     * to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the options menu's refresh action view, or null before the menu exists or
     * when the refresh action was removed. refreshAnimating records that an expansion started
     * before the item existed, so onCreateOptionsMenu can start the animation once it finds the
     * item.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;

    /**
     * Stays -1 until onCreate fills it from ColorUtils, and names the label used in share text
     * when no track text can be built.
     */
    int labelResId = -1;
    /**
     * Set whenever the playlist is expandable, and decides whether onCreateOptionsMenu keeps the
     * refresh item; it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    private boolean playlistExpandable;
    
    /**
     * The list shown by the adapter. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's loaded playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * When true as the player connects or the list is refreshed, playback starts at track 0 and
     * the flag is cleared; onCreate always resets it to false.
     */
    private boolean pendingRefresh;

    private int lastRotation = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    
    /**
     * A ringtone request parked while a permission prompt or the write-settings screen is open;
     * the code is 1, 2 or 3 as in onContextItemSelected, and -1 in both fields means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and then reused, so each new message goes into the same Toast
     * object.
     */
    private Toast toast = null;

    /**
     * Placeholders until applyThemeColors works out the real tints; activeColor marks an enabled
     * mode, inactiveColor a disabled one.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound follows the player connection. bindRequested keeps onStart from binding a
     * second time while a bind is still waiting for its callback, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    
    private boolean ringtoneEnabled = true;           // handles the "Set as ringtone" context menu item
    private boolean notificationEnabled = true;       // handles the "Set as notification sound" context menu item
    private boolean alarmEnabled = true;              // handles the "Set as alarm sound" context menu item
    private boolean shareEnabled = true;              // handles the "Share" context menu item
    private boolean shareMenuEnabled = true;          // handles the "Share" item in the options menu
    
    /**
     * Toggled on each blinker tick to switch the current-time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    
    /**
     * Built while the activity is constructed, so posted runnables run on the main thread where
     * views and dialogs may be touched.
     */
    private final Handler handler = new Handler();    
    
    /**
     * Contents of track info dialog 2. They are saved in onSaveInstanceState and read back in
     * onCreate, so a recreated screen can show the same dialog again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;    
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; it is also saved, and a
     * restored non-null value makes onCreate load the playlist with maxAge 0.
     */
    AudioItem trackInfoItem;   
    /**
     * The fetch task started by onPrepareDialog; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask currentTask;    
    /**
     * A live-stream uri for which isNotLastBad returns false, so dialog 3 skips the metadata fetch
     * and shows empty metadata. It is volatile because it may be read outside the main thread.
     */
    volatile String lastBadHtml;    
    
    /**
     * Null until playerConnection connects. It is cleared in onDestroy but not on disconnect, so
     * callers check isServiceOnThisPlaylist or null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Cached views. seekBar and titleText are cleared in onStop and found again later, and
     * playTrack also clears titleText so the next setTrackTitle looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    
    private CacheBinding cacheHandle;

    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none. It is used
     * once, then cleared by onServiceConnected or refreshPlaylistView, whichever has both a
     * playlist and a service first.
     */
    private int autoPlayTrack = -1;
    /**
     * The text last passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a title should be replaced.
     */
    private String statusText;

    /**
     * Connection for the playback service. On connect it reconciles the two playlists, starts any
     * pending auto-play and refreshes the player controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className,
                    IBinder service) {
                // The binder gives access to the service through serviceReference. The result may
                // still be null, which the later checks allow for.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Runs before the playlists are reconciled, so the controls show the service's
                // state at once; later calls refresh them again.
                refreshPlayerUi();
                
                // The time starts blinking only when the service is paused on this screen's
                // playlist, which matches onStop stopping the blinker.
                if(audioService != null && isServiceOnThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(blinker != null) {
                        blinker.start();
                    }
                }
                
                if(playlist != null && audioService != null) {
                    // If the service has no playlist, give it the one from this activity;
                    // if it holds the same playlist, adopt the service's instance.
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // A reset startIndex and auto-play turned off leave it to an explicit play
                        // intent to start anything.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else  if(playlist.isSameAs(servicePlaylist) == true) {
                        // Taking the service's instance lets the service's later index and state
                        // changes show up in this screen's rows, so the adapter is switched to the
                        // same object.
                        playlist = servicePlaylist;                        
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    
                    // An explicit autoplay track wins over pendingRefresh, which starts from track
                    // 0. Both are cleared so a later reconnect does not start playback again. As in
                    // refreshPlaylistView, the track starts only when the service is stopped, or
                    // paused on a different playlist.
                    if(autoPlayTrack >= 0) {
                        if(audioService.isStopped() ||
                                (audioService.isPaused() && playlist.isSameAs(audioService.getPlaylist()) == false)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    } else if(pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
                
                // Make sure the indicator icons are showing the correct states
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());

            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared. audioService keeps its last reference until onDestroy,
                // and onStop's unbind is guarded by this flag.
                serviceBound = false;
            }
    };

    private AudioCacheService cacheService;    
    private boolean cacheBound;

    /**
     * Connection for the cache service. Each connect picks the cache files and starts a sync pass,
     * because CacheSyncTask does nothing while cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className,
                    IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                
                // Set the active cache files
                cacheService.useCache("audio_cache.dat");
                cacheService.mergeCache("Audio442189_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // A disconnect clears the flag and the handle; cacheService keeps its reference.
                cacheHandle = null;
            }
    };
    
    /**
     * Background pass that brings each playlist row's cache entry in line with the cache settings,
     * the file on disk and the player. It returns Boolean true when any entry changed, so
     * onPostExecute redraws the list once instead of once per item. The activity field must be set
     * before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio442189 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            // Set whenever an entry's cached flag or state is written, and returned as the task's
            // result.
            boolean responsibleForNotifying = false;
            if(currentPlaylist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    // With a bound player, rows are compared with the service's current item. When
                    // the service plays another playlist, AudioItem.empty() is used as that item,
                    // and the later checks also require isServicePlaylist.
                    final boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numItems = activity.playlist.size();
                    // The isCancelled check lets onStop's cancel(true) end the pass between items.
                    for(int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            final String fromUri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            // Update the cache status based on the cache settings
                            // and whether the cached file is still there.
                            if(activity.cacheService.contains(fromUri) == true) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if(cacheItem.cached) {
                                    // A cached entry stays cached only while caching is
                                    // enabled and its file still exists. Otherwise the cached
                                    // flag is cleared.
                                    if(!(cacheEnabled && activity.cacheFileExists(fromUri))) {
                                        // Uncache the item
                                        activity.cacheService.setCached(fromUri, false);
                                        responsibleForNotifying = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.cacheFileExists(fromUri)) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    responsibleForNotifying = true;
                                }
                                // From here the state comes from the entry fetched above, whatever
                                // flag or state the previous branch wrote.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only with auto-download on, and only for
                                // remote items that are not live streams.
                                if(autoDownload == true && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() == true && item.type.isLive() == false) {
                                        // Remote item, so start downloading it
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    // Not the current item, so set the cache state to STOPPED
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    responsibleForNotifying = true;
                                } 
                            } 
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused. In any other service state continue
                            // skips it, so this step sets no notify flag.
                            if(isServicePlaylist && isCurrent) {
                                if(activity.audioService.isPlaying() == true) {
                                    if(activity.audioService.isStreaming() == true) {                            
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                responsibleForNotifying = true;
                            }
                        }
                    }
                } else {
                    final int numItems = activity.playlist.size();
                    for(int i = 0; i < numItems && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            final String fromUri = item.uri;
                            if(activity.cacheService.contains(fromUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if(cacheItem.cached) {
                                    if(cacheEnabled && activity.cacheFileExists(fromUri)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(fromUri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheEnabled && activity.cacheFileExists(fromUri)) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                responsibleForNotifying = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(responsibleForNotifying);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // Unboxed from the Object that doInBackground returned.
            final Boolean responsibleForNotifying = (Boolean)result;
            // Checked again here, so a task cancelled by onStop after its background pass finished
            // does not touch a list that is going away.
            if(!isCancelled() && responsibleForNotifying && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }    
    
    /**
     * Moves the seek bar and current time once a second. It posts itself again only while the
     * service reports playing, so the chain ends when playback stops; refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService == null) 
                return;
            if(seekBar != null) {
                final int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none, so the label shows 0:00.
                if(pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying() == true) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    
    /**
     * Used while the player is paused. Each tick flips the current-time text between visible and
     * invisible, and stopBlinking stops it and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
           if(currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            } 
        }
    });

    /**
     * Returns false without a cache service or for a null or empty uri; otherwise it asks the
     * cache service for the uri's local path and checks that the file exists.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }
    
    /**
     * Builds the share text from the title followed by the non-empty album, artist and year in
     * brackets; the locals composer, conductor and soloist hold those three fields. For example,
     * title "Song", album "A", empty artist and year "2001" give "Song (A, 2001)", plus a space
     * and the uri when the item has a web uri. With no title the bare uri is used, and a null item
     * leaves the text empty. The result is always wrapped in the listening_to string.
     */
    private String formatListeningText(AudioItem item) {
        String listeningTo = "";
        if(item != null) {            
            String str = item.title;
            if(str != null && str.length() > 0) {
                final String composer = item.album;
                final String conductor = item.artist;
                final String soloist = item.year;
                boolean hasComposer = (composer != null && composer.length() > 0);
                boolean hasConductor = (conductor != null && conductor.length() > 0);
                boolean hasSoloist = (soloist != null && soloist.length() > 0);
                if(hasComposer || hasConductor || hasSoloist) {
                    str += " (";                    
                    if(hasComposer) {
                        str += composer;
                        if(hasConductor) {
                            str += ", " + conductor;
                        }
                        if(hasSoloist) {
                            str += ", " + soloist;
                        }
                    } else if(hasConductor) {
                        str += conductor;
                        if(hasSoloist) {
                            str += ", " + soloist;
                        }
                    } else if(hasSoloist) {
                        str += soloist;
                    }
                    str += ")";
                }
                if(item.hasWebUri()) {
                    if(str.length() > 0) {
                        str += " ";
                    }
                    str += item.uri;
                }
                listeningTo = str;
            } else if(item.uri != null && item.uri.length() > 0) {
                listeningTo = item.uri;
            }
        }
        // The text is formatted into the listening_to resource even when it is empty.
        return getString(R.string.listening_to, listeningTo);
    }    
    
    /**
     * Builds a row's context menu, using the group id as the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the playlist position as the item id, so
     * onContextItemSelected can find the row. An invalid position adds nothing. A null item gets
     * the generic header and no info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when hasTelephony reports a phone.
        if(ringtoneEnabled == true && hasTelephony() == true) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationEnabled == true) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmEnabled == true) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled == true) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }       
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position from onCreateContextMenu. -1 means the item did not
        // come from this list.
        final int position = item.getItemId();
        if(position != -1) {
            final int groupId = item.getGroupId();
            // Group 6 is handled before the switch. It records the item and shows progress dialog
            // 3, and onPrepareDialog for that dialog starts the fetch.
            if(groupId == 6) {
                // Track info
                if(playlist != null) {
                    final AudioItem infoItem = playlist.getItem(position);
                    if(infoItem != null) {
                        infoItem.type.isLive();
                        trackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch(groupId) {
            // Groups 1 to 3 need the write-settings permission. Without it the request is parked
            // and the system screen is opened, and onActivityResult resumes it.
            case 1:
                // Set as ringtone
                if(ringtoneEnabled == true) {
                    if(canWriteSettings() == true) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                // Set as notification sound
                if(notificationEnabled == true) {
                    if(canWriteSettings() == true) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                // Set as alarm sound
                if(alarmEnabled == true) {
                    if(canWriteSettings() == true) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                // Share
                if(shareEnabled == true) {
                    // The share intent is sent only when the row's item was found; otherwise a
                    // toast names the problem and the case breaks.
                    Intent sendIntent = null;
                    if(playlist != null) {                    
                        final AudioItem shareItem = playlist.getItem(position);
                        if(shareItem != null) {
                            String listeningTo = formatListeningText(shareItem);
                            if(listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                            }
            
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);                        
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Downloads the row into the cache and plays it when ready, by giving the cache
            // service a pending play intent for this track, playlist and playlist file. Live or
            // non-cacheable items fall through to break.
            case 11:
            {
                // Download the item and play it when ready
                if(playlist != null) {
                    final AudioItem playItem = playlist.getItem(position);
                    if(playItem != null && playItem.isCacheable() && playItem.type.isLive() == false) {
                        // Taken before any intent is built and used only for the auto-play
                        // PendingIntent; the load intent gets a separate code.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = playItem.title;
                        final Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio442189_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                        }
                        // The play intent carries a pending intent that asks the playlist manager
                        // to load this screen's playlist file.
                        final Intent loadIntent = Audio442189_PlaylistManager.createLoadIntent(this, "Audio442189_playlist.json");
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Every PendingIntent here gets its own code from IdGenerator.next().
                        // Intents that differ only in extras count as equal to the system, so a
                        // shared code would hand back an earlier PendingIntent with its old track
                        // index.
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD start intent carries the same uri, auto-play
                            // flag and pending intent.
                            if(cacheService != null) {
                                cacheService.download(playItem.uri, false, true, autoplayIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", playItem.uri);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Queues the row for download without playing it, with the same cacheable and non-live
            // checks as group 11.
            case 12:
            {
                // Add to cache
                if(playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(position);
                    if(cacheItem != null && cacheItem.isCacheable() && cacheItem.type.isLive() == false) {
                        if(cacheService != null) {
                            cacheService.queueDownload(cacheItem.uri);
                            return true;
                        }
                        final Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", cacheItem.uri);
                        cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service, since this case sends no start intent.
            case 13:
            {
                // Cancel the download
                if(playlist != null && cacheService != null) {
                    final AudioItem cancelItem = playlist.getItem(position);
                    if(cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both start playback of the row.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pauses only when the row is the service's current track on this playlist; any other
            // row breaks.
            case 16:
                // Pause the current track
                if(audioService != null && playlist != null) {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());                        
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;            
            // Stop follows the same rule as pause: only the service's current track on this
            // playlist.
            case 17:
                // Stop the current track
                if(audioService != null && playlist != null) {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());                        
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // For the playing row the service seeks to 0 and the cache service's stored int value
            // for the uri is reset to 0; for any other row only that stored value is reset, which
            // needs the cache service. The list is then redrawn.
            case 18:
            {
                // Reset the playback position
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setIntValue(playlist.getUri(position), 0);
                        }
                        changed = true;                   
                    } else if(cacheService != null) {
                        cacheService.setIntValue(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if(changed == true) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the row from the cache, either directly or through a DELETE start intent
            // when the cache service is not bound.
            case 19:
            {
                // Remove from cache
                if(playlist != null) {
                    final AudioItem uncacheItem = playlist.getItem(position);
                    if(uncacheItem != null) {
                        if(cacheService != null) {
                            cacheService.deleteFromCache(uncacheItem.uri);
                            return true;
                        }
                        final Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", uncacheItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            // Groups not listed here go to the superclass.
            default:
                return super.onContextItemSelected(item);
            }
            // Cases that break without acting still report the item as handled; only the default
            // case and a position of -1 reach the superclass.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A named private preferences file that holds REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity's getPreferences file that savePlaybackState writes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }    

    /**
     * The stored name wins and defaults to OFF. The playlist's mode, then the service's, is used
     * only when the preferences object is null. valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = getPlayerPreferences();
        final Playlist.RepeatMode repeatMode = (preferences != null) 
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        return (repeatMode == null) ? 
                ((playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF) 
                : repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * playlist and service used only when preferences are missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = getPlayerPreferences();
        final Playlist.ShuffleMode playlistMode = (preferences != null) 
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        return (playlistMode == null) ? 
                ((playlist != null) ? playlist.shuffleMode : 
                    (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL) 
                : playlistMode;
    }
    
    /**
     * Stores the first fully visible row, which refreshPlaylistView scrolls back to, plus the
     * playlist's player state and current index. It does nothing before onCreate has built the
     * layout manager.
     */
    private void savePlaybackState() {
        if(layoutManager == null) {
            return;
        }
        int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list, and is saved as 0.
        if(firstVisibleTrack == -1) 
            firstVisibleTrack = 0;
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putInt("listIndex", firstVisibleTrack);
                if(playlist != null) {
                    final AudioService.PlaybackState playlistState = playlist.playerState;
                    editor.putString("playerState", playlistState.name());
                    final int trackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", trackIndex);
                }
                // commit writes synchronously, so the value is stored before the activity goes on
                // past onPause or the refresh.
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * as this one; most player UI and broadcast handling is gated on it.
     */
    private boolean isServiceOnThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) == true);
    }

    /**
     * From API 23 writing system settings needs a per-app grant from a settings screen; older
     * versions grant it with the install.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } 
        
        return true;
    }

    /**
     * The same listener handles OK and Cancel, told apart by `which`; dismissing with back or
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Parks the request, then asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, and any other button or a cancel clears the parked
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                    startActivityForResult(intent, 50);
                    break;
                }
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
            
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            
        };
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 comes back from the write-settings screen. The outcome is decided by
        // canWriteSettings, not resultCode, and the parked ringtone request runs only if both
        // parked values are set.
        switch (requestCode) {
        case 50:                                    
        {
            if(canWriteSettings() == true) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex); 
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }                                
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }    

    /**
     * Permission request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     * pendingTrackIndex must already have been set by setRingtoneWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {                        
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {                        
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {                        
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }
        // Cleared after any request code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only a manager that reports PHONE_TYPE_NONE counts as no telephony; a missing manager is
     * treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) { 
            // Phone or Unknown
            return true;
        }
        return false;
    }

    /**
     * Request codes 1, 2 and 3 become TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. While a
     * storage permission prompt is open, the pending values stay set so onRequestPermissionsResult
     * can read them back.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        // Set first, so a permission result or the rationale dialog can read them back.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Writing the sound file needs the storage permission as well as the write-settings grant
        // checked by the callers.
        final int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission == PackageManager.PERMISSION_GRANTED) {
            switch(requestCode) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The sound was set straight away, so nothing stays parked.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        } 
        // The storage permission is not yet granted
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {            
            // Explain why the permission is needed before asking again
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        ActivityCompat.requestPermissions(Audio442189.this, 
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;                        
                        break;
                    }
                    }
                }
                
            };
            
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                
            };
            
            showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            
        } else {
            // No rationale needed: the system prompt is shown directly, with the request code
            // passed in.
            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE } , requestCode);            
        }
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop need the service; previous and
     * next fall back to moving the local index; shuffle and repeat change the stored modes.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        final int id = view.getId();
        if(id == R.id.play) {
            // Play gives the activity's playlist to the service and plays its current index, or 0
            // without a playlist.
            if(audioService != null) { 
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if(audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if(audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, or none, previous and next only move this
            // screen's index and redraw the rows; no playback starts.
            if(isServiceOnThisPlaylist()) { 
                final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if(playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if(isServiceOnThisPlaylist()) {
                final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states; every other value counts as shuffled and turns
            // it off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {                
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch(repeatMode) {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            default:
                break;
            }            
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) 
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the row as current, then, if the adapter has the item and the service exists, gives the
     * service this playlist and sends a play intent for the position. Without a service only the
     * index changes.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();        
        final AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Cleared so the next setTrackTitle looks up the title view again.
            titleText = null;            
            // If the player is not yet bound, the same intent is used to bind, and the controls
            // refresh in onServiceConnected; otherwise they refresh now.
            if(serviceBound == false) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);    
            } else {
                refreshPlayerUi();
            }
        }        
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // A new task on every call. The field keeps only the newest task, which onStop cancels.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Puts the current playlist into the adapter (creating it on the first call), starts a cache
     * sync and scrolls to the saved row. With both a playlist and a service, it also handles
     * pending auto-play the same way onServiceConnected does.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }
        // The adapter gets this activity as its context and as both row listeners.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio442189));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if(preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }        
        }        
        if(playlist != null && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // playlist, so a track already playing or paused here is not restarted. The flags are
            // cleared either way.
            if(autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if(audioService.isStopped() || 
                        (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if(pendingRefresh) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if(audioService.isStopped() ||
                        (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(0);
                }                
                pendingRefresh = false;
            }            
        }
    }    

    /**
     * ALL_TRACKS and ONE_TRACK end up tinted activeColor and OFF inactiveColor, because the final
     * setColorFilter below decides the tint for every mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            boolean hasColorOverride = false;
            switch(repeatMode) {
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                hasColorOverride = true;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                hasColorOverride = true;
                break;
            case OFF:
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            }
            if(hasColorOverride) {
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else {
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }            
        }
    }

    /**
     * Writes the mode to the service, the playlist, the icon and the stored preference, then shows
     * the message when it is non-empty; menu callers pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and is tinted activeColor; SEQUENTIAL and any other value
     * set the shuffle drawable and use inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            boolean hasColorOverride = false;
            switch(playlistMode) {
            case SHUFFLE:
                hasColorOverride = true;
                break;
            case SEQUENTIAL:
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            }
            if(hasColorOverride) {
                shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }            
        }
    }

    /**
     * Sets the mode on this playlist and on the service's, reshuffling each for SHUFFLE, then
     * updates the icon, the stored preference and the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from this
                // playlist's, or when this screen has no playlist.
                if(playlist != null ? 
                        (servicePlaylist.hasSameOrder(playlist) == false) : 
                        true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri counts as bad.
     */
    private boolean isNotLastBad(String fromUri) {
        if(fromUri != null) {
            if(!fromUri.equals(lastBadHtml)) {
                return true;
            }                
        }
        return false;
    }    

    /**
     * Called when a fetch finishes. It clears the task and item at once, then on the main thread
     * removes progress dialog 3, fills the dialog 2 fields and shows that dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        currentTask = null;
        trackInfoItem = null;
        if(handler == null) {
            return;
        }
        handler.post(new Runnable() { 
            @Override
            public final void run() {                
                removeDialog(3);
                String shoutcastText = "";
                // TrackMetadata.empty() is compared by reference, so only that shared instance counts
                // as having no stream metadata.
                if(result != null && result != TrackMetadata.empty()) {
                    final String lineSeparator = System.getProperty("line.separator");                        
                    // A non-empty stream song title goes two line separators below the item title,
                    // for example "Radio", blank line, "Current song".
                    trackInfoTitle = (result.getSongTitle().length() > 0) ? 
                            item.title + lineSeparator + lineSeparator + result.getSongTitle() :
                            item.title;
                    
                    final String shoutcastStatusOnline = Audio442189.this.getString(R.string.metadata_status_online);
                    final String shoutcastStatusOffline = Audio442189.this.getString(R.string.metadata_status_offline);
                    
                    // A non-zero status reads as online; the listener counts and bitrate are
                    // formatted into one line each.
                    final String shoutcastStatus = (result.status != 0) ? shoutcastStatusOnline : shoutcastStatusOffline; 
                    shoutcastText = shoutcastStatus + lineSeparator + 
                            Audio442189.this.getString(R.string.metadata_current_listeners, 
                                    result.currentListeners, result.uniqueListeners) + lineSeparator + 
                                    Audio442189.this.getString(R.string.metadata_peak_listeners, 
                                            result.peakListeners) + lineSeparator +
                                            Audio442189.this.getString(R.string.metadata_max_listeners, 
                                                    result.maxListeners) + lineSeparator + 
                                                    Audio442189.this.getString(R.string.metadata_bitrate, 
                                                            result.bitrate);

                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastText;
                // Artist, album and year are emptied, so onPrepareDialog hides those sections of
                // the dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A fresh dialog starts scrolled to the top; only a restored dialog uses a saved
                // offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNotLastBad(item.uri);
            }
        });
    }

    // Re-applies the service's current track to the playlist before handing it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without handing over when the service already holds a playlist that is neither
        // matched by the old playlist nor the same as the new one. A service with no playlist
        // simply receives the new one.
        if(audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the old playlist still matches the service's, the new one keeps its own
                // index; the transfer below runs only when the service's list matches the new
                // playlist instead.
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept if it still points at the service's
                    // current item. Otherwise the item is looked up in the new playlist by
                    // equality, then by uri; no current item gives -1.
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceTrack = audioService.getCurrentItem();
                        if(serviceTrack != null) {
                            trackIndex = newPlaylist.indexOf(serviceTrack);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found leaves the new playlist's index unchanged.
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so its rows show the
                // right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }    
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442189_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        final String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }
    
    /**
     * Gives the manager a playlist built from this screen's settings and stored modes, then starts
     * an EXPAND request with the track resource arrays and the playlist file name. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        final Intent managerIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.action.EXPAND", 
            null, this.getApplicationContext(), Audio442189_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
        
        // Set the playlist options
        expander.path = "Audio442189/playlist_867437_245788_442189";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        
        // The manager reads the playlist through its static current playlist, so this has to be
        // set before the start intent is sent.
        Audio442189_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442189_track_files);
        managerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442189_track_titles);
        managerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442189_track_descriptions);
        managerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442189_track_types);
        managerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442189_playlist.json");
        // Asks the manager to write the expanded playlist to the file after expanding.
        managerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshAnimation();
    }

    /**
     * maxAge is in milliseconds. Callers use one day or 0. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers through PlaylistManagerReceiver; PLAYLIST_NOT_LOADED leads to
        // expandPlaylist.
        final Intent managerIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.action.LOAD", 
                null, this, Audio442189_PlaylistManager.class);
        managerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442189_playlist.json");
        managerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managerIntent);        
    }

    /**
     * Sends this screen's playlist to the manager's static slot, then asks it to write that
     * playlist to the file.
     */
    private void savePlaylist() {
        final Intent managerIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.action.SAVE", 
                null, this, Audio442189_PlaylistManager.class);
        managerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", 
                "Audio442189_playlist.json");
        Audio442189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);        
    }
    

    /**
     * Without a menu item the flag stays set, and onCreateOptionsMenu calls this again once the
     * item exists. With one, the action view is expanded and the flag cleared.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;        
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
    }

    /**
     * Collapses the refresh view if there is one, and in every case drops any pending start.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        } 
        refreshAnimating = false;
    }    

    /**
     * The view is looked up on first use and again after onStop, which clears only seekBar and
     * titleText.
     */
    private void setCurrentTime(String time) {
        if(currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }
    
    private void setTotalTime(String time) {
        if(totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText != null) {
            totalTimeText.setText(time);
        }        
    }
    
    /**
     * Works out activeColor from the toolbar swatch's title color, or, when given -1, from the
     * toolbar theme's text color. It derives inactiveColor from the theme's secondary text color
     * and tints the controls: transport buttons and times get activeColor, mode indicators get
     * inactiveColor. With -1 and no toolbar theme, activeColor keeps its previous value.
     */
    private void applyThemeColors(int swatchPrimaryColor) {
        if(swatchPrimaryColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);  
            if(toolbarTheme != 0) {
                swatchPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));                
                activeColor = swatchPrimaryColor;
            }
        } else {
            activeColor = swatchPrimaryColor;
        }

        // inactiveColor equals activeColor unless the toolbar theme supplies a secondary text
        // color.
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme); 
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
                
        final int color = activeColor; 
        ImageView view = (ImageView)findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(color);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(color);
        }
        
        view = (ImageView)findViewById(R.id.prev);
        if(view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if(view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(color);
        }                
    }


    /**
     * Needs external storage to be mounted. Live streams are refused, and TYPE_RINGTONE is refused
     * on devices without telephony. ringtoneType must be a RingtoneManager type, the values
     * getSoundTypeName accepts.
     */
    private void setAsSound(int position, int ringtoneType) {
        final boolean mediaMounted = "mounted".equals(Environment.getExternalStorageState());
        if(mediaMounted) {            
            AudioItem audioItem = null;
            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if(audioItem != null) {
                    if(audioItem.type.isLive() == true) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 
                            Toast.LENGTH_LONG).show();
                    } else {
                        if(hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The file is copied and registered by SetRingtoneService; its outcome
                            // comes back to SetRingtoneReceiver.
                            final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The playlist folder goes along with the item so the service can find
                            // the file.
                            serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }    
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch(soundType) {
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
           // Any other type throws.
           throw new IllegalArgumentException("Invalid type: " + soundType); 
        }
        return getString(resId);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 leaves the controls background alone; the title color is passed on, where -1
     * means the theme's default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleRgb) {
        if(swatchRgb != -1) {
            toolbarColor = swatchRgb;         
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleRgb);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedState) {        
        // The superclass has to finish first so the layout exists for the findViewById calls
        // below.
        super.onCreate(savedState);       

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio442189_activity_title);
        
        // The music controls arrive through a ViewStub; if inflation yields nothing, the stub is
        // hidden.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }   
        }
        
        // The button fields may already be set, and the lookups only fill them when they are still
        // null.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {            
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        
        // The layout has to contain R.id.recycler, since the result is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }
        
        // Becomes true when a track info fetch was in progress, which makes the playlist load
        // below use maxAge 0.
        boolean restored = false;
        if(savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                restored = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // The saved title is shown again before any service connection.
            if(statusText != null) {
                setTrackTitle(statusText);   
            }                
            refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        
        final Intent intent = getIntent();
        // A recreated screen does not play the launch intent's track again.
        if(intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every create, so only autoPlayTrack can start playback after launch.
        pendingRefresh = false;
        // While the manager is still loading from an earlier instance, no second load is started;
        // its broadcast delivers the playlist.
        final boolean loading = Audio442189_PlaylistManager.isLoading(this);
        if(loading == false) {
            // An expandable playlist is loaded from the file, accepting data up to a day old, or
            // with maxAge 0 when track info was showing or being fetched. Otherwise the playlist
            // is built straight from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442189_track_types, R.array.Audio442189_track_files);
            if(playlistExpandable == true) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if(showingTrackInfo == true || restored == true) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {                
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442189/playlist_867437_245788_442189";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio442189_track_files,
                        R.array.Audio442189_track_titles, R.array.Audio442189_track_descriptions, R.array.Audio442189_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a load the expandable flag is computed again; a recreated
            // instance keeps its restored flag.
            if(savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442189_track_types, R.array.Audio442189_track_files);
                if(playlistExpandable == true) {
                    needRefreshAction = true;
                }
            }
            // A running expansion restarts the refresh animation, so the spinner matches the
            // manager's work.
            if(Audio442189_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }            
        }
                
        // The volume buttons control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));        
        
        // The current rotation is kept in lastRotation.
        final Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(d != null) {
            lastRotation = d.getRotation();
        }
 
        // Theme colors are applied now and replaced when onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can fill
        // it and onSaveInstanceState can read its scroll position; OK or cancel clears
        // showingTrackInfo.
        switch(id) {
        case 2:
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        // Dialog 3 is the progress dialog shown while info is fetched. Cancelling it cancels the
        // fetch task and removes the dialog, so its listener is not kept for the next use.
        case 3:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if(currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        }
        return super.onCreateDialog(id);
    } 
  
    @Override
    protected void onDestroy()  {
        // A fetch still running is cancelled, and the service reference is dropped before the
        // superclass destroys the activity.
        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;            
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }   
    
    /**
     * Inflates the options menu, pins share to the action bar when sharing is on, and keeps the
     * refresh item only when needRefreshAction is set, starting a pending animation on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);        

        if(shareMenuEnabled == true) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);            
            }
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and the menu to the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        
        boolean handled = true;
        switch (itemId) {
        // Share prefers the service's now-playing text, unless it is empty or the no_track string,
        // plus a web uri. Without a prepared service it uses this playlist's current item, and the
        // screen label if nothing else gives text.
        case R.id.share:
        {
            String listeningTo = "";
            if(audioService != null && audioService.isPrepared()) {
                String serviceTitle = audioService.getNowPlayingText();
                if(serviceTitle != null 
                        && serviceTitle.length() > 0  
                        && !serviceTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, serviceTitle);
                }
                final AudioItem audioItem = audioService.getCurrentItem();
                if(audioItem != null && audioItem.hasWebUri() == true) {
                    if(listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = formatListeningText(playlist.getCurrentItem());               
            }
            if(listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));                
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(sendIntent);            
            break;
        }
        case R.id.stop:
            if(audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        // The shuffle entries change the mode but leave handled false, so the superclass also sees
        // the item; repeat entries are handled only when a playlist exists.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);                
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);                
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);                
            } else {
                handled = false;
            }
            break;
        // The scroll position and state are saved before the expansion replaces the playlist.
        case R.id.refresh:            
            savePlaybackState();
            expandPlaylist();            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            // Scrolls to the current track only when the service is on this playlist and not
            // stopped; otherwise a toast says there is none.
            if(isServiceOnThisPlaylist() && !audioService.isStopped()) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
                break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            handled = false;
        }
        // Unhandled items go to the superclass, and its result is returned.
        if(!handled)
        {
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
        // The scroll position is saved on every pause, so refreshPlaylistView can restore it
        // later.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section (artist, album, year, stream metadata, description) shows its
        // heading, divider and value when its text is non-empty, and hides all three otherwise. An
        // empty title shows track_has_no_title.
        if(id == 2) {
            // Nothing is filled unless the dialog is flagged as showing and its view was created.
            if(showingTrackInfo == false || trackInfoView == null) {     
                return;
            }
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                        trackInfoTitle :
                        Audio442189.this.getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistValue = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if(artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if(artistValue != null) {
                    artistValue.setText(trackInfoArtist);
                    artistValue.setVisibility(View.VISIBLE);
                } 
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if(artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if(artistValue != null) {
                    artistValue.setVisibility(View.GONE);
                }            
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumValue = (TextView)trackInfoView.findViewById(R.id.album_text);            
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if(albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }                
                if(albumValue != null) {
                    albumValue.setText(trackInfoAlbum);
                    albumValue.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if(albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);                    
                }
                if(albumValue != null) {
                    albumValue.setVisibility(View.GONE);
                }            
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearValue = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if(yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if(yearValue != null) {
                    yearValue.setText(trackInfoYear);
                    yearValue.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if(yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if(yearValue != null) {
                    yearValue.setVisibility(View.GONE);
                }            
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if(shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if(shoutcastValue != null) {
                    shoutcastValue.setText(trackInfoShoutcast);
                    shoutcastValue.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if(shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if(shoutcastValue != null) {
                    shoutcastValue.setVisibility(View.GONE);
                }            
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionValue = (TextView)trackInfoView.findViewById(R.id.description_text);            
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if(descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }           
                if(descriptionValue != null) {
                    descriptionValue.setText(trackInfoDescription);
                    descriptionValue.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // The scroll is posted, so it runs after the new text is laid out and the
                        // saved offset can be reached.
                        scrollView.post(new Runnable() { 
                            @Override
                            public final void run() { 
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if(descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if(descriptionValue != null) {
                    descriptionValue.setVisibility(View.GONE);
                }            
            }
        } 
        else if(id == 3) {
            // For dialog 3 the fetch matches the item. Live streams read stream metadata unless
            // the uri is lastBadHtml, in which case empty metadata is shown at once. Assets and
            // other items go to file metadata tasks, and each path ends in showTrackInfo or a
            // posted runnable.
            final AudioItem item = trackInfoItem;
            if(item != null) {
                if(item.type.isLive() == true) {
                    // Try to load the stream metadata
                    if(isNotLastBad(item.uri)) {
                        trackInfoItem = item;
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataListener(this, item));
                        currentTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Try to extract the file's metadata
                trackInfoItem = item;
                final TrackInfoListener onComplete = new TrackInfoListener(this, item);
                if(item.isAsset() == true) {
                    final AssetInfoTask assetLoader = new AssetInfoTask(onComplete);
                    currentTask = assetLoader;
                    try {
                        String fromUri = item.uri;
                        // Asset paths are prefixed with the playlist folder, so folder "tracks"
                        // and uri "a.mp3" open "tracks/a.mp3".
                        final String folder = playlist != null ? playlist.folder : null;
                        if(folder != null && !"".equals(folder)) {
                            fromUri = folder + "/" + fromUri;
                        }
                        final AssetFileDescriptor afd = getAssets().openFd(fromUri);                        
                        assetLoader.execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        trackInfoItem = null;
                        if(handler != null) {
                            handler.post(new ShowInfoRunnable(this, item));
                        }
                    }
                } else {
                    final StreamInfoTask streamTask = new StreamInfoTask(onComplete);
                    currentTask = streamTask;
                    streamTask.execute(new String[] { item.uri });
                }                    
            } else {
                // Without an item, for example after a restore that lost it, UnableToInfoRunnable
                // is posted instead.
                if(handler != null) {
                    handler.post(new UnableToInfoRunnable(this));
                }
                        
            }
        }
    }   
    
    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {        
        final MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleSubMenuItem != null) {
            SubMenu shuffleModes = shuffleSubMenuItem.getSubMenu();
            if(shuffleModes != null) {
                final Playlist.ShuffleMode mode = getShuffleMode(); 
                final int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = shuffleModes.findItem(modeId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatSubMenuItem != null) {
            SubMenu repeatModes = repeatSubMenuItem.getSubMenu();
            if(repeatModes != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId;
                switch(mode) {
                case OFF:
                default:
                    modeId = R.id.repeat_mode_off;
                    break;                    
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                }
                final MenuItem item = repeatModes.findItem(modeId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }   
    
    @Override
    protected void onRestart() {
        super.onRestart(); 
        // For an expandable playlist, coming back to the screen refreshes the ad and re-runs the
        // manager's last finished step: expand again if it was expanded, or reload with a one-day
        // maxAge if it was saved.
        if(playlistExpandable == true) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio442189_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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
    protected void onResume() {
        super.onResume();
    }    
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept over a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The superclass saves first; the track info fields and flags follow, for onCreate to read
        // back.
        super.onSaveInstanceState(savedInstanceState);        
        if(trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is taken from the live view only while it is showing;
        // otherwise no offset is written and onCreate reads 0.
        if(showingTrackInfo == true) {
            if(trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();     

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player and the cache service once per started period. Both binds depend on the
        // player's flags, because onStop unbinds both together.
        if(serviceBound == false && bindRequested == false) {
            bindRequested = true;
            // The bind intent carries the START action and a player type extra.
            Intent serviceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, 
                AudioService.class);
            serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }   
        
        // Receivers are registered with the local broadcast manager only when missing, since
        // onStop unregisters them and clears the fields.
        if(audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();            
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }      

        if(ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();            
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter); 
        }      
        
        if(playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.broadcast.PLAYLIST_LOADED");            
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();         
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        
        // Shows the no-track state, or the state of the service if it is still known, before the
        // new connection calls back.
        refreshPlayerUi();
    }
    
    @Override
    protected void onStop() {
        // When the playlist is expandable, it is saved unless the manager is already saving.
        super.onStop();
        if(playlistExpandable == true) {
            final boolean saving = Audio442189_PlaylistManager.isSaving(this);
            if(saving == false) {
                savePlaylist();
            }
        }
        // The running sync is cancelled, so it does not write to the list after the screen stops.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // The cache connection is unbound only in this block, so it is tied to serviceBound.
        if(serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and found again on the next start.
        this.titleText = null;
        this.seekBar = null;
        
        stopRefreshAnimation();
        // Started again in onServiceConnected when the next start finds the service paused.
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty or null messages show nothing; otherwise the shared Toast is given the new text and
     * shown.
     */
    private void showToast(final String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }            
        }        
    }
    
    /**
     * Syncs the player area with the service. When the service is on this playlist the seek bar is
     * enabled, set from the duration and position of a prepared track, and kept moving by
     * progressUpdater while playing. Otherwise the controls go back to the no-track state and the
     * rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isServiceOnThisPlaylist()) {                
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when no title view is cached, no text
                    // was set, or the no_track text is showing, so a message from an error
                    // broadcast is not overwritten.
                    if(titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String str;
                    final int pos = audioService.getCurrentPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        str = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        str = "0:00";
                    }
                    setCurrentTime(str);
                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying() == true) {
                        // Each call while playing starts another progressUpdater chain, which
                        // keeps posting itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }  else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
    
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
    
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this screen's playlist; the label
                        // still follows the drag.
                        if(fromUser && audioService != null) {
                            if(isServiceOnThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));                            
                        }
                    }
                });            
                updatePlayPauseButtons(audioService.isPlaying());                                    
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");                
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }        
    }

    /**
     * Does nothing until the current-time view has been looked up; otherwise it stops the blinker
     * and leaves the time visible.
     */
    void stopBlinking() {
        if(blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }        
    }
    
    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so onSaveInstanceState still saves it.
        statusText = title;
        if(titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if(titleText != null) {
            titleText.setText(title);
        }
    }
    
    /**
     * Shows exactly one of play or pause. Pause appears only when playing is reported and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlayingThisPlaylist) {
        final boolean isPlayingActivePlaylist = isPlayingThisPlaylist && isServiceOnThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlayingActivePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }   
        }   
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlayingActivePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            } 
        }
    }
    
    
    // Receiver for messages from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while the service is on another playlist. A state change updates
         * the controls for the new state, then redraws the rows and runs a cache sync.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            
            final String action = intent.getAction();
    
            if(isServiceOnThisPlaylist() == false)
                return;
    
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                final String status = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch(state) {
                // While preparing, pause is already shown and the time reset, so the controls
                // react before playback begins.
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;                
                case Playing:
                    refreshPlayerUi();

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if(blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    if(seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }                    
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);

                    stopBlinking();

                    // On stop the title is emptied unless it already reads no_track.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);                    
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {                
                // Empty now-playing text becomes no_track. While stopped, other text is replaced
                // by an empty title unless no_track is currently shown.
                String msg = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                if(msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);                
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                // Error messages take the title's place; a null message leaves the title alone.
                String msg = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
                }                
            }
        }
    }
    

    // Receiver for messages from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
    
        /**
         * Both ringtone results are received but change nothing on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else
            if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }    


    // Receiver for messages from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    

    // Receiver for the async results of Audio442189_PlaylistManager tasks
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    
        /**
         * A loaded or expanded playlist replaces this screen's playlist, keeps the stored modes,
         * is synced with the service and shown. PLAYLIST_NOT_LOADED falls back to expanding, and
         * an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced: the service gets the new playlist when it
                // has none or holds the same playlist as the old one.
                boolean assignPlaylistToService = (audioService != null && ((audioService.getPlaylist() != null) ? 
                        (audioService.getPlaylist().isSameAs(playlist)) : true));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio442189_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back to the file after the service sync.
                    savePlaylist();
                    if(assignPlaylistToService == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;                    
                    }
                    refreshPlayerUi();
                    
                    if(audioService != null && isServiceOnThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }        
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If nothing usable was loaded, the playlist is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignPlaylistToService = (audioService != null && ((audioService.getPlaylist() != null) ? 
                        (audioService.getPlaylist().isSameAs(playlist)) : true));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio442189_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(assignPlaylistToService == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;                    
                    }
                }
                // Stopped even when no playlist came back, so the refresh spinner never outlasts
                // the expansion.
                stopRefreshAnimation();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing much to do here
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if(error != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only an
                    // expansion error needs an action here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch(status) {
                    case ERROR_SAVING:                
                    case ERROR_LOADING:
                        // Nothing much to do here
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
}
