/*
 * Plays a playlist on screen: it lists the tracks, binds AudioService for playback and
 * AudioCacheService for cached copies, and keeps the transport bar in step with the player's local
 * broadcasts. The playlist is either built from resource arrays or delivered by
 * Audio442331_PlaylistManager, whose load, expand and save results arrive as broadcasts that
 * replace the list and hand it to the service. onStart binds the services and registers three
 * receivers, and onStop releases them, so the service fields are checked before use. Shuffle and
 * repeat modes persist in preferences. Row menus set sounds after permission steps, share tracks,
 * manage the cache or show track info.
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
import android.graphics.drawable.Drawable;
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

import com.jalvomex.nadadering.mobilelegends.Playlist.ShuffleMode;
import com.jalvomex.nadadering.mobilelegends.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and mode buttons, and its own row-click
 * and row-context-menu listener. The PlaylistAdapter created in refreshAdapter receives this
 * instance and calls onItemClick and onCreateContextMenu with the tapped row's position.
 */
public class Audio442331 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the two managed dialogs handled in onCreateDialog and onPrepareDialog.
     * DOWNLOAD_PROGRESS_DIALOG is the wait dialog, and preparing it starts a track-info fetch for
     * pendingItem. SHOW_TRACK_INFO_DIALOG displays the trackInfo strings that the fetch fills in.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int DOWNLOAD_PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It stays
     * apart from the codes 1, 2 and 3, which ringtone, notification and alarm requests use as
     * permission request codes.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;
    /**
     * 86,400,000 ms is one day. onCreate and onRestart send it as the maximum-age extra of a
     * playlist load. onCreate sends 0 instead while the track info dialog is showing or a track
     * info fetch was pending.
     */
    private static final long DEFAULT_MIN_REFRESH_AGE_MILLISECONDS = 86400000L;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" argument.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved across recreation. refreshPlaybackUi and the Stopped handling compare it with the
     * no_track string to decide whether to replace the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Each use checks it for
     * null, because binding is asynchronous and completes some time after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks. onStop unbinds
     * cacheConnection only while it is true, then clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver when its field is null, and onStop unregisters it and sets the
     * field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recently started CacheSyncTask. startCacheSync replaces it on each call, and
     * onStop cancels the one stored here.
     */
    private CacheSyncTask trackInfoTask;
    /**
     * Inflated afresh each time onCreateDialog builds the track info dialog. onPrepareDialog fills
     * its text views, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // These are saved so we don't have to query every field of the
    // Views in the Dialog to save them in onSaveInstanceState()
    // Note that we also save the scroll y value in trackInfoScrollY
    int trackInfoScrollY;
    /**
     * Each of these strings controls one section of the track info dialog. onPrepareDialog shows
     * the heading, divider and text when the string is non-empty, and hides all three when it is
     * null or empty. The title alone falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose track info is being fetched. It must be set before
     * showDialog(DOWNLOAD_PROGRESS_DIALOG), because onPrepareDialog reads it to start the fetch.
     * It is cleared when a result arrives or the wait dialog is cancelled, and onSaveInstanceState
     * saves it while it is non-null.
     */
    AudioItem pendingItem;
    /**
     * The running track-info or metadata task, kept so that cancelling the wait dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * URL of the last live stream whose metadata fetch reported error code -1 or -3. While a
     * stream's URL equals it, onPrepareDialog skips the network fetch and shows empty metadata.
     * Because the field is volatile, a write made from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays describe a playlist that goes through the playlist
     * manager instead of being built directly. It gates the save in onStop and the reload in
     * onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or service connection plays the first row. Each path that
     * acts on it sets it back to false, and onCreate starts it at false.
     */
    private boolean autoPlayPending;

    // Set while the activity is being recreated through onRetainCustomNonConfigurationInstance()
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null when the menu drops that
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation is owed to a menu item that does not exist yet;
     * onCreateOptionsMenu then starts it. Saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from just before the track info dialog is shown until its OK button or a cancel clears
     * it. onPrepareDialog fills the dialog only while it is true, and onSaveInstanceState records
     * it along with the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It is null until it is built from resources or delivered by the
     * playlist manager. onServiceConnected may replace it with the service's own object when both
     * describe the same playlist, and from then on changes to either reference are the same
     * object's changes.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * The views below are looked up lazily with findViewById and cached. onStop drops progressBar
     * and trackTitleView, and playTrackAt drops trackTitleView, so the next use finds them again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no label id has been resolved yet. onCreate() resolves it.
     */
    int labelResId = -1;

    // "Save as ringtone/alarm/etc." is waiting on
    // "Allow app to modify system settings" or
    // "Allow file access" so remember the pending
    // request
    private int pendingRequestCode = -1;
    /**
     * Second argument of the pending sound request. onContextItemSelected passes the row position
     * here, and setSoundForItem later receives it as its position. A value of -1 in both pending
     * fields means no request is waiting.
     */
    private int pendingSoundType = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors for the controls, used until applyThemeColors derives the theme colors in
     * onCreate and again when the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceStarting stops onStart and playTrackAt from issuing a second bind while one is in
     * flight. onStop resets both flags, but only after unbinding a bound service.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches. Each one gates both the matching context menu entry and its handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled by each blinker tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created without a looper argument, so it posts to the thread that constructs the activity.
     * Task callbacks use it to hand UI work to that thread.
     */
    private final Handler handler = new Handler();

    // Display rotation when the activity was created
    private int rotation = -1;

    // This is a request to automatically start playback of a specific track
    // when the service is bound
    private int autoPlayTrack = -1;

    // Class for interacting with the main interface of the service.
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs on each bind completion. After refreshing the controls it reconciles the two
        // playlists. A service without tracks gets the activity's playlist, and a service holding
        // the same playlist lends its object to the activity and adapter. A service on another
        // playlist is left alone unless an auto-play request follows. Any requested auto-play runs
        // last, once the service and the playlist are both known.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder. audioService is tested for null before
            // each use below.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // The status text might be out of sync with
            // what the service reports, so refresh everything
            refreshPlaybackUi();

            // Show the paused state if the service is paused on our playlist
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Both objects are needed to compare or exchange playlists. Without either, only the
            // indicators are updated.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service doesn't have a playlist, use the activity's
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service also gets startIndex 0 and auto-play off, the same reset
                    // playTrackAt applies before it sends an explicit play request.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // However, if they are the same playlist,
                // use the service's playlist instead.
                else if(playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's object means the list shows the same current index
                    // and state that the service changes. The adapter is pointed at that object so
                    // the rows reflect it.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if(adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested by the launching intent takes priority over a generic pending
                // auto-play of track 0. Both flags are cleared so the request runs once. As in the
                // list refresh, the track starts only when the service is stopped, or paused on a
                // different playlist.
                if(autoPlayTrack >= 0)
                {
                    // We have a track to auto play from an intent
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    // Unlike refreshAdapter, this path plays the first row without first checking
                    // whether the service is stopped or paused.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Set the shuffle and repeat indicators
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Binding to the cache service selects the cache files and starts the first sync of row
        // cache states.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // useCache runs before mergeCache. startCacheSync comes last, because CacheSyncTask
            // skips all checks while audioCacheService is null.
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442331_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheBinding is dropped along with the flag; audioCacheService itself keeps its
            // reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Without the time view there is nothing to blink. stopBlinking sets the view back to
            // VISIBLE, so stopping between ticks does not leave it hidden.
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It writes the playback position to the seek bar and the
     * time text, then re-posts itself only while the service reports playing, so polling ends by
     * itself after a pause or stop. A position of -1 shows 0:00. refreshPlaybackUi starts the
     * first run.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(progressBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();

                    if(currentPosition != -1)
                    {
                        progressBar.setProgress(currentPosition);

                        String currentTimeText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentTimeText);
                    }
                    else
                    {
                        progressBar.setProgress(currentPosition);

                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        // Wait a second and update the slider and time
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles row taps from the adapter. Negative positions such as RecyclerView.NO_POSITION are
     * ignored; any other position is played through playTrackAt.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position >= 0)
        {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds share text for an item. It takes the title, then whichever of album, artist and year
     * are non-empty in parentheses, then the URI when it is a web URI, and wraps the result in the
     * listening_to string. For title Song, artist Band and year 1999 with no album, the inner text
     * is "Song (Band, 1999)". Without a title only the URI is used, and a null item gives
     * listening_to around an empty string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String trackLabel = "";

        if(item != null)
        {
            if(item.title != null && item.title.length() > 0)
            {
                trackLabel = item.title;

                String albumName = item.album;
                String artistName = item.artist;
                String yearValue = item.year;

                boolean hasAlbumInfo = (albumName != null && albumName.length() > 0);
                boolean hasArtistInfo = (artistName != null && artistName.length() > 0);
                boolean hasYearInfo = (yearValue != null && yearValue.length() > 0);

                // The parentheses appear only when at least one of the three parts exists, and
                // commas go only between parts that are present.
                if(hasAlbumInfo || hasArtistInfo || hasYearInfo)
                {
                    trackLabel += " (";

                    if(hasAlbumInfo)
                    {
                        trackLabel += albumName;

                        if(hasArtistInfo)
                        {
                            trackLabel += ", " + artistName;
                        }
                        if(hasYearInfo)
                        {
                            trackLabel += ", " + yearValue;
                        }
                    }
                    else if(hasArtistInfo)
                    {
                        trackLabel += artistName;

                        if(hasYearInfo)
                        {
                            trackLabel += ", " + yearValue;
                        }
                    }
                    else if(hasYearInfo)
                    {
                        trackLabel += yearValue;
                    }

                    trackLabel += ")";
                }

                // Only web URIs are appended here. An item without a title uses its URI in the
                // else branch instead.
                if(item.hasWebUri())
                {
                    if(trackLabel.length() > 0)
                    {
                        trackLabel += " ";
                    }

                    trackLabel += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if(url != null && url.length() > 0)
                {
                    trackLabel = item.uri;
                }
            }
        }

        // Every path, including a null item, passes through this formatting.
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Second step of setting a sound. requestCode 1, 2 or 3 picks ringtone, notification or alarm,
     * and also serves as the permission request code so onRequestPermissionsResult can map the
     * answer back. When write access to external storage is already granted, it calls
     * setSoundForItem at once. Otherwise it asks for the permission, after an explanation dialog
     * when Android suggests one, and the work resumes in onRequestPermissionsResult.
     */
    private void ensureStoragePermissionThenSetSound(final int requestCode, final int soundType)
    {
        // Remember the request while waiting for permission results
        pendingRequestCode = requestCode;
        // Both values are stored before any dialog or permission prompt, because the answer
        // arrives later in a callback that has only these fields.
        pendingSoundType = soundType;

        // If we don't already have the file-write permission, get it now
        if(ContextCompat.checkSelfPermission(Audio442331.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(Audio442331.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The same listener serves both buttons of showConfirmDialog, so the
                        // button id picks the branch. OK requests the permission with the stored
                        // code; any other button drops the request.
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audio442331.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Clear saved results
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                };

                // A cancel by back key or outside touch drops the pending request, the same way
                // the negative button does.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Clear saved results
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio442331.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            // With the permission missing, nothing is set here; onRequestPermissionsResult
            // finishes the request or clears it.
            return;
        }

        // We have the permission, so do the thing
        switch(requestCode)
        {
            case 1:
            {
                setSoundForItem(soundType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setSoundForItem(soundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setSoundForItem(soundType, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // Clear saved results
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with maxAgeMillis as the
     * age-limit extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local
     * broadcast. PlaylistManagerReceiver handles it and expands the playlist when loading fails.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // Start a playlist load, which will send a broadcast when done
        final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.action.LOAD", null, Audio442331.this, Audio442331_PlaylistManager.class);
        // savePlaylist, expandPlaylist and the load intent built for downloads all use this same
        // file name, so all of them read and write one file.
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442331_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result path for live-stream metadata. It clears currentTask and pendingItem at once, so a
     * save of instance state no longer records a fetch in progress. It then posts the dialog work
     * to the handler, so that work runs on the handler's thread whichever thread the callback
     * used. Null or empty metadata shows only the item title. Otherwise the title gains the song
     * title after a blank line, and the stream figures go into the shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The task has finished, so remove the reference to it
        currentTask = null;
        pendingItem = null;

        if(handler != null)
        {
            final Audio442331 audio = Audio442331.this;

            // Remove dialogs on the UI thread
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove the 'getting track info' dialog
                    audio.removeDialog(DOWNLOAD_PROGRESS_DIALOG);

                    String description;
                    // == compares references, so only the exact object that TrackMetadata.empty()
                    // returns counts as empty here.
                    if(metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");

                        // Two line separators put a blank line between station and song. Item
                        // title Radio and song title Tune give Radio, an empty line, then Tune. An
                        // empty song title leaves the item title alone.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;

                        // A nonzero status selects the online string and zero the offline string.
                        // The listener, peak, maximum and bitrate lines follow, separated by line
                        // breaks.
                        description = audio.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += newLine;

                        description += audio.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        description += newLine;

                        description += audio.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        description += newLine;

                        description += audio.getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        description += newLine;

                        description += audio.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Stream metadata fills only the shoutcast section. Artist, album and year are
                    // blanked so onPrepareDialog hides them, and the scroll offset returns to the
                    // top for the new dialog.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info
                    audio.showingTrackInfo = true;

                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // dialog only when it is true.
                    audio.showDialog(SHOW_TRACK_INFO_DIALOG);

                    audio.differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle icon: the secondary color when sequential, the primary color when
     * shuffling. The SEQUENTIAL and default branches also reset the icon drawable; SHUFFLE keeps
     * whatever drawable is present.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            int color;
            switch(mode)
            {
                case SEQUENTIAL:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }
                default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set and save current shuffle mode
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        // The activity's playlist takes the mode first and, for SHUFFLE, a fresh shuffle.
        // Switching to sequential only records the mode.
        if(playlist != null)
        {
            playlist.shuffleMode = mode;

            if(mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if(mode == ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled separately only when hasSameOrder says it does
                // not already have the activity playlist's order. When it does, it is left as it
                // is.
                boolean sameItems = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;

                if(!sameItems)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Set shuffle indicator icon and color
        updateShuffleIndicator(mode);

        // The mode is stored by enum name under PLAYLIST_MODE in getPrefs, where getShuffleMode
        // reads it back with valueOf. commit writes synchronously, before the toast appears.
        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Put up a quick message with the mode
        if(message != null && message.length() > 0)
        {
            // Menu-driven changes pass a null message and get no toast; button taps pass one.
            showToast(message);
        }
    }

    /**
     * The repeat counterpart of updateShuffleIndicator. OFF shows the repeat icon in the secondary
     * color. ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both finally
     * tinted with the primary color. Any other value resets the icon and uses the secondary color.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(RepeatMode mode)
    {
        // Set repeat indicator icon and color
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if(repeatButton != null)
        {
            int color;

            switch(mode)
            {
                case OFF:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(Audio442331.this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set and save current repeat mode
    private void setRepeatMode(RepeatMode mode, String message)
    {
        // The repeat mode goes to the service through its setter and onto the activity's playlist
        // field. It then reaches the indicator and is stored as REPEAT_MODE in getPrefs, which
        // getRepeatMode reads back.
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Set repeat indicator icon and color
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Put up a quick message with the mode
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which must switch on the button id. The cancel
     * listener covers dismissal by back key or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause when both views exist. Pause appears only when playback
     * is on and the service holds this screen's playlist, so this screen still shows play while
     * another screen's list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(showPause)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(showPause)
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
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service maps the name to. CacheSyncTask calls it with each item's URI.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * True for a non-null string other than the last failed stream URL. A null URI returns false,
     * so a live item without a URI shows empty metadata and is never fetched.
     */
    private boolean differsFromLastHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * First step of setting a sound when the app may not change system settings. After the user
     * confirms, it opens the system write-settings screen for this package. The return lands in
     * onActivityResult, which checks canWriteSettings and continues with
     * ensureStoragePermissionThenSetSound using the stored request. Declining or cancelling clears
     * the stored request.
     */
    private void requestSettingsPermissionThenSetSound(final int requestCode, final int soundType)
    {
        // Save results
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Redirect the user to the system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI limits the settings screen to this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                        startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Clear saved results
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clear saved results
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        // Does nothing without a service or a playlist to hand over.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // When the service already holds a playlist, the new one takes over its current
                // track and player state before replacing it. Both callers have already assigned
                // newPlaylist to the playlist field, so the matches check compares the service's
                // list with the new one.
                Playlist.prepare();

                // A service playlist that matches needs no index search; only the player state is
                // copied below.
                if(!servicePlaylist.matches(playlist))
                {
                    // A different playlist in the service is kept, and the method returns without
                    // handing over the new one.
                    if(!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is reused when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by item and then by URI. With no current item the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            // Example: the service plays the item at index 3 of the old list, and
                            // the reloaded list holds it at index 5. indexOf finds 5, and 5
                            // becomes the new list's current index.
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that was not found, or is out of range for the new list, leaves the
                    // new list's current index as it was.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list records the service's playback state, which savePlaylistPosition
                // later stores by name.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist; in that case the new list is handed
            // over with no index or state carried across.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast object, created on first use, so successive mode changes reset its text
     * instead of building a new toast each time. Null or empty messages show nothing.
     */
    private void showToast(String longMessage)
    {
        if(longMessage != null && longMessage.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(longMessage);
                toast.show();
            }
        }
    }

    /**
     * Derives primaryColor and secondaryColor, then tints the controls. An accentSwatch of -1
     * means no swatch: the primary color comes from the toolbar theme's text color if that
     * attribute resolves, and otherwise keeps its previous value. Any other value becomes the
     * primary color. The secondary color starts equal to the primary, and is replaced by the
     * toolbar theme's secondary text color for that primary when the theme resolves.
     */
    private void applyThemeColors(int accentSwatch)
    {
        // Theme the quick nav buttons
        if(accentSwatch == -1)
        {
            int themeRes = ThemeUtils.getAttrResourceId(Audio442331.this, R.attr.toolbar_theme);

            if(themeRes != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else
        {
            primaryColor = accentSwatch;
        }

        // Without a toolbar theme, the secondary color stays equal to the primary.
        secondaryColor = primaryColor;

        // Derive the secondary color from the toolbar theme and the primary color
        int themeRes = ThemeUtils.getAttrResourceId(Audio442331.this, R.attr.toolbar_theme);
        if(themeRes != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        // Play, pause, title, current time, previous, next and total time take the primary color.
        // The shuffle and repeat icons take the secondary color, and the indicator updates later
        // repaint an active mode in the primary color.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
        {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
        {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackSummaryView = (TextView)findViewById(R.id.track_title);
        if(trackSummaryView != null)
        {
            trackSummaryView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
        {
            currentTimeView.setTextColor(primaryColor);
        }

        // Tint the previous/next buttons
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint shuffle and repeat buttons
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint the track duration text
        TextView durationView = (TextView)findViewById(R.id.time_total);
        if(durationView != null)
        {
            durationView.setTextColor(primaryColor);
        }
    }

    /**
     * Final step of setting a sound. It takes the row position and a RingtoneManager type, and
     * starts SetRingtoneService with the item, the playlist folder and the type. The checks run in
     * order: external storage mounted, a playlist, a valid row, a non-live item, and, for
     * ringtones, a phone radio. Each failed check shows a long toast and stops.
     */
    private void setSoundForItem(int position, int soundType)
    {
        String state = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if(item != null)
                {
                    // A live stream is refused before any service work is started.
                    if(item.type.isLive())
                    {
                        // Show a toast and exit
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds go
                    // ahead on devices without a phone radio.
                    if(!deviceHasTelephony())
                    {
                        if(soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // Show a toast and exit
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Save the selected item as a ringtone, notification or alarm sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, folder and sound type travel as extras. SetRingtoneReceiver
                    // listens for the service's RINGTONE_SET and ERROR broadcasts.
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                {
                    // Show a toast and exit
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Show a toast and exit
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Show a toast and exit
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds and caches the total time view on first use. With no such view, the text is dropped.
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row. It marks the row as current in the playlist, gives the playlist to the service
     * and sends a play intent carrying the row index. Without a service reference, or when the
     * adapter has no item at that position, only the current index changes.
     */
    private void playTrackAt(final int position)
    {
        // Set the real current position
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter at the same position, so the adapter must be
        // showing the same playlist. recyclerView must already exist, which onCreate ensures.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if(item != null && audioService != null)
        {
            // Set the playlist in the service because it might have been
            // destroyed or it might be a new service anyway
            audioService.setPlaylist(playlist);
            // startIndex 0 and auto-play off clear any earlier start request; the intent below
            // names the track instead.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing the clicked item
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio442331.this, audioService.getClass());
            // startService delivers the play request whether or not the binding has completed yet.
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // It's possible that we have not yet bound
            // to the service, in which case
            // serviceConnection.onServiceConnected()
            // can take care of it
            if(!serviceBound)
            {
                // When the bind finishes, onServiceConnected refreshes the controls; when already
                // bound, they are refreshed right away.
                serviceStarting = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, and each caller here passes one of the three types.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;

        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons always see the last requested title.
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
     * Rebuilds the playlist from the track resource arrays through the playlist manager service.
     * An empty playlist carrying the path, modes and owner class is placed in the manager first.
     * The EXPAND request then works from the arrays, saves the result to the playlist file and
     * answers with PLAYLIST_EXPANDED or an error broadcast, both handled by
     * PlaylistManagerReceiver. The refresh animation runs until one of those arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442331_PlaylistManager.class);

        // Create a new Playlist for the playlist we're about to expand
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio442331.this);
        // The same path as the playlist built directly from resources in onCreate.
        builder.path = "Audio442331/playlist_867437_245788_442331";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Shuffle and repeat modes come from the saved preferences, so the rebuilt list keeps the
        // user's choice.
        builder.ownerClassName = getClass().getName();

        // Keep a reference to the new playlist
        Audio442331_PlaylistManager.setCurrentPlaylist(builder.build());

        // Each of these extras carries a resource array id, not the array contents.
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442331_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442331_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442331_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442331_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442331_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Started after the request. When the menu does not exist yet, onCreateOptionsMenu is owed
        // the animation instead.
        startRefreshAnimation();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync()
    {
        trackInfoTask = new CacheSyncTask();
        // The task reads the playlist and both service fields through this reference from its
        // worker thread.
        trackInfoTask.audio = this;
        trackInfoTask.execute();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call, with this activity as
     * its listeners and with the row layout; later calls only give it the new playlist. It then
     * restarts the cache sync, scrolls to the saved list position and runs any pending auto-play.
     * Each auto-play request plays only when the service is stopped, or paused on another
     * playlist, and is cleared either way.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Audio442331.this, Audio442331.this, Audio442331.this, playlist, R.layout.audio_list_row_audio442331));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // getPreferences returns this activity's private preferences, separate from the getPrefs
        // file that holds the modes. savePlaylistPosition writes listIndex there.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null)
        {
            int savedPosition = preferences.getInt("listIndex", 0);

            // Set the 'scrolled to' position in the list
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(savedPosition);
            }
        }

        // If there's a track to auto-play, do it now that the service is bound
        if((playlist != null) && (audioService != null))
        {
            // Example: launched with AutoPlayTrack 2 while the service is stopped, row 2 plays and
            // the request is reset to -1. If the service is paused on this same playlist, nothing
            // plays, but the request is still cleared.
            boolean samePlaylist;

            if(autoPlayTrack >= 0)
            {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With neither request pending the method ends here, and autoPlayPending stays
                // false.
                if(!autoPlayPending)
                {
                    return;
                }

                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the
     * activity's own preferences that hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when none was saved. The playlist, service
     * and OFF fallbacks apply only when no preferences object is available, because the default
     * string is never null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        // Get the last used mode
        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = RepeatMode.valueOf(name);
        }

        if(repeatMode == null)
        {
            if(playlist != null)
            {
                return playlist.repeatMode;
            }
            if(audioService != null)
            {
                return audioService.getRepeatMode();
            }

            repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        // Get the last used mode
        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            String name = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

            shuffleMode = ShuffleMode.valueOf(name);
        }

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                return playlist.shuffleMode;
            }
            if(audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores, in the activity's private preferences, the first fully visible row (0 when there is
     * none) plus the playlist's player state and current index. Nothing is written before the
     * layout manager exists. onPause calls it, and the refresh action calls it before expanding.
     */
    private void savePlaylistPosition()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null)
                    {
                        // The player state is stored by enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and holds a playlist that the activity's list reports as
     * the same. Transport, seek and broadcast handling use it to ignore playback that belongs to
     * another screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Before Android 6.0 (Build.VERSION_CODES.M) there is no runtime check for writing settings,
     * so this returns true there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(Audio442331.this) : true;
    }

    /**
     * Assumes telephony when the manager is unavailable. Otherwise a phone type of
     * PHONE_TYPE_NONE, as on devices without a phone radio, returns false.
     */
    private boolean deviceHasTelephony()
    {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null)
        {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Expands the refresh item's action view when the item exists, and clears the owed flag.
     * Otherwise it sets the flag, so onCreateOptionsMenu starts the animation once the item is
     * found.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshInProgress = false;
        }
        else
        {
            // We'll have to do it later, in onCreateOptionsMenu
            refreshInProgress = true;
        }
    }

    /**
     * Zeroes the seek bar and the current time, looking the seek bar up again if it was dropped.
     */
    private void resetProgress()
    {
        if(progressBar == null)
        {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(progressBar != null)
        {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the owed flag even without a menu item, so a later menu creation does not restart the
     * animation.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Redraws every playback control from the service. With no service, or when the service plays
     * another screen's playlist, the controls are disabled and reset to 0:00, the no_track title
     * and the play button, and the rows are refreshed. Otherwise the seek bar is enabled. Once the
     * service is prepared, its range, its position and both times come from the service, and
     * polling starts while playing. The seek listener and the play/pause buttons are set in either
     * sub-case.
     */
    private void refreshPlaybackUi()
    {
        // Have to do this in case we were not bound during view creation,
        // we were running before but not showing, etc.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if(progressBar != null)
        {
            // If we're bound and playing our playlist, enable the controls
            if((audioService == null) || !isPlayingCurrentPlaylist())
            {
                // A disabled seek bar cannot be dragged, so this screen cannot seek another
                // screen's playback.
                progressBar.setEnabled(false);

                progressBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Reset the clock blink status
                stopBlinking();

                // Notify that playback list needs to be refreshed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                progressBar.setEnabled(true);

                // Before the service is prepared, the duration is not read and the bar sits at 0.
                if(audioService.isPrepared())
                {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit as getCurrentPosition.
                    progressBar.setMax(audioService.getDuration());

                    // Set the track summary if we've been destroyed and recreated since
                    // playback began
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the current time
                    int position = audioService.getCurrentPosition();

                    String timeString;
                    if(position != -1)
                    {
                        progressBar.setProgress(position);

                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        progressBar.setProgress(0);

                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    // Set the total time
                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Start the progress updates
                    if(audioService.isPlaying())
                    {
                        // progressRunnable then keeps re-posting itself while playback continues.
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }

                // Only user drags seek: programmatic progress updates pass fromUser as false and
                // are ignored. A seek reaches the service only while it still plays this playlist,
                // but the time text follows the thumb either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Set the button to show pause if playing or play if not
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves the activity's playlist to the playlist file. The playlist is placed in the manager's
     * current-playlist slot before the SAVE request starts. The PLAYLIST_SAVED answer is received
     * but needs no handling here.
     */
    private void savePlaylist()
    {
        // Start a playlist save
        final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.action.SAVE", null, Audio442331.this, Audio442331_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442331_playlist.json");

        Audio442331_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts the pause blink. onServiceConnected, the Paused broadcast and a playlist load each
     * call this when the service is paused on this playlist.
     */
    private void startBlinking()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops the blink and shows the time again. Without the time view, nothing is stopped.
     */
    void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode indicators from the saved preferences.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position gets an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info is offered only for a non-null item; the other entries appear for any
                // valid position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setSoundForItem.
            if(ringtoneEnabled && deviceHasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The title reported to analytics, the same resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio442331_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    /**
     * Delegates to the shared static checker, passing the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(Audio442331.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    /**
     * Handles the return from the write-settings screen. When the app may now write settings and a
     * request is stored, it moves on to the storage permission step; otherwise it drops the stored
     * request. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_SETTINGS_PERMISSION)
        {
            // See if we got it
            if(canWriteSettings())
            {
                // We did! If we don't already have the file-write permission, get it now, then do the thing
                if(pendingRequestCode != -1 && pendingSoundType != -1)
                {
                    ensureStoragePermissionThenSetSound(pendingRequestCode, pendingSoundType);
                }
            }
            else
            {
                // Clear saved results
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play gives the service this playlist and plays its
     * current row, or row 0 without a playlist. Pause and stop send actions to the service.
     * Previous and next control the service only when it plays this playlist; otherwise they just
     * move the playlist's current row. Shuffle toggles between its two modes, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;

                    // Start playing the current list item
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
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
                // When another screen's playlist is playing, previous only moves this list's
                // selection and refreshes the rows; nothing plays.
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.previous();

                    // Notify that playback list needs to be refreshed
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
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Notify that playback list needs to be refreshed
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
                // Any mode other than SEQUENTIAL turns shuffle off.
                ShuffleMode shuffleMode = getShuffleMode();
                String toastMessage = getString(R.string.audio_shuffle_is_off);

                if(shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }

                setShuffleMode(shuffleMode, toastMessage);
            }
            else if(id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();
                String toastMessage;

                // Example: from ONE_TRACK, a tap moves to ALL_TRACKS and shows the
                // repeating_all_songs toast.
                switch(repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = RepeatMode.ONE_TRACK;
                        toastMessage = (getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatMode = RepeatMode.ALL_TRACKS;
                        toastMessage = (getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatMode = RepeatMode.OFF;
                        toastMessage = (getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        return;
                    }
                }

                setRepeatMode(repeatMode, toastMessage);
            }
        }
    }

    /**
     * Runs a context menu action, with the row position as the item id and the action as the group
     * id. Every group except the default returns true, including groups that break without acting,
     * because the switch falls through to the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if(position != -1)
        {
            int typeId = item.getGroupId();

            // For track info, pendingItem is set before showDialog, because preparing the wait
            // dialog starts the fetch for that item.
            if(typeId == 6)
            {
                // Show the track info for the selected item
                if(this.playlist != null)
                {
                    AudioItem infoItem = this.playlist.getItem(position);
                    if(infoItem != null)
                    {
                        infoItem.type.isLive();
                        pendingItem = infoItem;
                        showDialog(DOWNLOAD_PROGRESS_DIALOG);
                    }
                }

                return true;
            }

            // Groups 1 to 3 share one flow. With write-settings access they go straight to the
            // storage step; otherwise they ask for settings access first. The row position travels
            // as the second argument.
            switch(typeId)
            {
                case 1:
                {
                    if(ringtoneEnabled)
                    {
                        // If we don't already have the settings-write permission, get it now
                        if(canWriteSettings())
                        {
                            ensureStoragePermissionThenSetSound(1, position);
                        }
                        else
                        {
                            requestSettingsPermissionThenSetSound(1, position);
                        }

                        return true;
                    }

                    break;
                }
                case 2:
                {
                    if(notificationEnabled)
                    {
                        // If we don't already have the settings-write permission, get it now
                        if(canWriteSettings())
                        {
                            ensureStoragePermissionThenSetSound(2, position);
                        }
                        else
                        {
                            requestSettingsPermissionThenSetSound(2, position);
                        }

                        return true;
                    }

                    break;
                }
                case 3:
                {
                    if(alarmEnabled)
                    {
                        // If we don't already have the settings-write permission, get it now
                        if(canWriteSettings())
                        {
                            ensureStoragePermissionThenSetSound(3, position);
                        }
                        else
                        {
                            requestSettingsPermissionThenSetSound(3, position);
                        }

                        return true;
                    }

                    break;
                }
                // Share builds its text with buildTrackLabel, falls back to listening_to with the
                // app label when that text is empty, and starts an ACTION_SEND text intent. A
                // missing playlist or item shows an error toast instead.
                case 4:
                {
                    Intent intent = null;

                    if(shareEnabled)
                    {
                        int errorMessageId = -1;

                        if(playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(position);

                            if(shareItem != null)
                            {
                                String shareSubject = buildTrackLabel(shareItem);
                                String shareMessage;

                                if(shareSubject.length() == 0)
                                {
                                    String label = ColorUtils.getLabel(Audio442331.this, labelResId);

                                    shareMessage = getString(R.string.listening_to, label);
                                }
                                else
                                {
                                    shareMessage = shareSubject;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else
                            {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            errorMessageId = R.string.error_no_playlist;
                        }

                        if(errorMessageId != -1)
                        {
                            Toast.makeText(Audio442331.this, errorMessageId, Toast.LENGTH_LONG).show();
                        }

                        // Share the selected item by launching an Intent and allowing the user to decide how
                        if(intent != null)
                        {
                            startActivity(intent);

                            return true;
                        }
                    }

                    break;
                }
                // Downloads a cacheable, non-live item and plays it when the download finishes.
                // The play request is wrapped in a PendingIntent for the cache service. That
                // PendingIntent goes directly to the service when it is bound, or in a DOWNLOAD
                // intent that starts the service otherwise.
                case 11:
                {
                    // If the item can be downloaded, download it asynchronously and autoplay when done
                    if(this.playlist != null)
                    {
                        AudioItem downloadItem = this.playlist.getItem(position);

                        if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive())
                        {
                            // IdGenerator supplies separate request codes for this PendingIntent
                            // and the nested load PendingIntent, so neither replaces the other.
                            int requestCode = IdGenerator.next();

                            // Construct a PendingIntent that plays the file once it has been downloaded
                            Playlist currentPlaylist = this.playlist;
                            String songTitle = downloadItem.title;

                            // The play intent names the row index, the player type, the playlist
                            // id, the manager's action prefix, and the title when there is one.
                            Intent fired = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, Audio442331.this, AudioService.class);
                            fired.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                            fired.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                            if(currentPlaylist != null)
                            {
                                fired.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            fired.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442331_PlaylistManager.getActionPrefix());

                            if(songTitle != null && !songTitle.isEmpty())
                            {
                                fired.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", songTitle);
                            }

                            // Get the playlist load Intent with its own request code so they don't overwrite each other
                            Intent loadIntent = Audio442331_PlaylistManager.createLoadIntent(Audio442331.this, "Audio442331_playlist.json");
                            // A nested PendingIntent that loads the playlist file travels with the
                            // play request.
                            fired.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio442331.this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playableIntent = PendingIntent.getService(Audio442331.this, requestCode, fired, 0);

                            // A null PendingIntent stops the download with an error toast.
                            if(playableIntent == null)
                            {
                                Toast.makeText(Audio442331.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                return true;
                            }

                            if(audioCacheService != null)
                            {
                                audioCacheService.download(downloadItem.uri, false, true, playableIntent);
                            }
                            else
                            {
                                // Queue a download so the service doesn't have to be running
                                Intent serviceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", downloadItem.uri);
                                serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", playableIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        }
                    }

                    break;
                }
                // Queues a download of a cacheable, non-live item without playing it. It goes
                // through the bound service, or, when the service is unbound, through a DOWNLOAD
                // intent with AUTOPLAY set to false.
                case 12:
                {
                    // If the item can be downloaded, add it to the download queue or send an Intent
                    if(this.playlist != null)
                    {
                        AudioItem downloadItem = this.playlist.getItem(position);

                        if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.queueDownload(downloadItem.uri);

                                return true;
                            }

                            // Queue a download so the service doesn't have to be running
                            Intent serviceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", downloadItem.uri);
                            serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                            startService(serviceIntent);

                            return true;
                        }
                    }

                    break;
                }
                // Cancelling needs the bound cache service; when it is unbound, nothing happens.
                case 13:
                {
                    // Cancel any pending downloads if they exist
                    if(this.playlist != null && audioCacheService != null)
                    {
                        AudioItem cancelItem = this.playlist.getItem(position);

                        if(cancelItem != null)
                        {
                            audioCacheService.cancelDownload(cancelItem.uri);

                            return true;
                        }
                    }

                    break;
                }
                // Groups 14 and 15 both play the row.
                case 15:
                case 14:
                {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }
                // Pause and stop act only when the row is the service's current track in this same
                // playlist.
                case 16:
                {
                    // Pause if this is the service's playlist and track
                    if(audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, Audio442331.this, audioService.getClass()));

                        return true;
                    }

                    break;
                }
                case 17:
                {
                    // Stop if this is the service's playlist and track
                    if(audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, Audio442331.this, audioService.getClass()));

                        return true;
                    }

                    break;
                }
                // Group 18 resets the row. For the service's current row in this playlist it seeks
                // to 0. With a bound cache service it also sets the cache's int value for the
                // row's URI to 0. It then refreshes the rows.
                case 18:
                {
                    if(audioService != null && this.playlist != null)
                    {
                        boolean changed = false;

                        if(this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if(audioCacheService != null)
                            {
                                audioCacheService.setIntValue(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setIntValue(this.playlist.getUri(position), 0);

                            changed = true;
                        }

                        if(changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();

                                return true;
                            }
                        }
                    }

                    break;
                }
                // Deletes the cached copy through the bound service, or, when the service is
                // unbound, through a DELETE intent that starts it.
                case 19:
                {
                    // Delete the cached copy of the item
                    if(this.playlist != null)
                    {
                        AudioItem deleteItem = this.playlist.getItem(position);

                        if(deleteItem != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteFromCache(deleteItem.uri);

                                return true;
                            }

                            Intent serviceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", deleteItem.uri);
                            startService(serviceIntent);

                            return true;
                        }
                    }

                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        // If we get here, delegate to the superclass's implementation
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen, and the order of steps matters. The broadcast manager is fetched before
     * onStart registers receivers. The controls stub is inflated before its buttons are looked up.
     * Saved state is restored before the playlist source is chosen, because the restored values
     * pick the load age. The playlist then comes from a manager load when the arrays are
     * expandable, from a direct build out of the resource arrays, or from a manager operation
     * already running, whose broadcast delivers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager so you can receive local broadcasts
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Audio442331.this);

        setToolbarTitle(R.string.Audio442331_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);

            // Hide the stub layout if we couldn't create the rendered layout
            if(viewStub.inflate() == null)
            {
                // inflate returns the inflated view; a null result hides the stub.
                viewStub.setVisibility(View.GONE);
            }
        }

        // Hook up the play and pause buttons
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Hook up the audio transport buttons
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Hook up the shuffle/repeat buttons
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 means the label id is not resolved yet; the id feeds the share fallback text.
        if(labelResId == -1)
        {
            labelResId = ColorUtils.getLabelResId(Audio442331.this);
        }

        boolean currentTrackInfo;

        // If we've been created before, retrieve info
        if(savedInstanceState != null)
        {
            // currentTrackInfo starts as the saved dialog flag and also becomes true when a fetch
            // was pending; it selects a load age of 0 below.
            currentTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = currentTrackInfo;

            // The keys read here must match the keys written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we tried to download track info and the activity was closed, try again
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                currentTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            currentTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so recreation after rotation does
        // not request playback again.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When a manager operation is already in progress, the playlist will arrive by broadcast,
        // so no new load starts.
        if(!Audio442331_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(Audio442331.this, R.array.Audio442331_track_types, R.array.Audio442331_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;

                // An age of 0 is sent while track info is showing or pending; otherwise the
                // one-day age is sent.
                long maxAgeMillis = (!showingTrackInfo && !currentTrackInfo) ? DEFAULT_MIN_REFRESH_AGE_MILLISECONDS : 0L;

                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the saved modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio442331.this);
                builder.path = "Audio442331/playlist_867437_245788_442331";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio442331_track_files, R.array.Audio442331_track_titles, R.array.Audio442331_track_descriptions, R.array.Audio442331_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start during a manager operation, the refresh flag and the expandable
            // flag are derived here; after recreation they come from saved state.
            if(savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(Audio442331.this, R.array.Audio442331_track_types, R.array.Audio442331_track_files);
                playlistExpandable = needRefreshAction;
            }

            // Restore animation
            if(Audio442331_PlaylistManager.isExpanding(this))
            {
                // An expansion that is still running gets its refresh animation back.
                startRefreshAnimation();
            }
        }

        // On this screen, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the rotation so we have it in later calls
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        // rotation keeps the display rotation as it was when the activity was created.
        if(display != null)
        {
            rotation = display.getRotation();
        }

        // Initial setup
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The track info dialog inflates a fresh trackInfoView and
     * clears showingTrackInfo on OK or cancel. When a task is running, cancelling the wait dialog
     * cancels the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case SHOW_TRACK_INFO_DIALOG:
            {
                // Create the dialog that holds track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface d, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case DOWNLOAD_PROGRESS_DIALOG:
            {
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel the task
                        if(currentTask != null)
                        {
                            // The task reference and the pending item are dropped and the dialog
                            // is removed, so the next showDialog builds a new wait dialog.
                            currentTask.cancel(true);
                            currentTask = null;

                            // Remove any pending item
                            pendingItem = null;

                            // Hide the dialog
                            removeDialog(DOWNLOAD_PROGRESS_DIALOG);
                        }
                    }
                });

                return waitDialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu. The share action is kept or removed according to
     * shareMenuVisible, and the refresh item stays only when needRefreshAction is set. A refresh
     * animation owed from before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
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

        if(needRefreshAction)
        {
            // The item reference is kept so that later expansions can animate it.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshInProgress)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Remove the refresh item
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu actions. Most cases set handled. Unknown ids, the two shuffle items,
     * and repeat items when there is no playlist leave it false; these go to the superclass, whose
     * answer decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        boolean handled = false;

        switch(id)
        {
            case R.id.goto_current_track:
            {
                // Jumping needs this playlist to be the service's and the service not to be
                // stopped; otherwise a toast says there is no current track.
                if(isPlayingCurrentPlaylist() && !audioService.isStopped())
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is stored before expanding, so refreshAdapter can scroll back
                // to it when the new playlist arrives.
                savePlaylistPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Repeat choices apply only once a playlist exists.
            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // When the service is prepared, the share text comes from what is playing: the
            // now-playing text wrapped in listening_to, unless it is empty or no_track, plus the
            // current item's web URI. Otherwise buildTrackLabel describes the playlist's current
            // row. With nothing gathered, listening_to with the app label is sent.
            case R.id.share:
            {
                String shareSubject = "";

                if(audioService != null && audioService.isPrepared())
                {
                    // Share the current track if something is actually playing
                    String shareTitle = audioService.getNowPlayingText();

                    if(shareTitle != null && shareTitle.length() > 0 && !shareTitle.equals(getString(R.string.no_track)))
                    {
                        shareSubject = getString(R.string.listening_to, shareTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasWebUri())
                    {
                        if(shareSubject.length() > 0)
                        {
                            shareSubject += " ";
                        }

                        shareSubject += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Share the track we were playing
                    shareSubject = buildTrackLabel(playlist.getCurrentItem());
                }

                // With nothing to share, the message falls back to the label.
                String shareMessage = (shareSubject.length() == 0) ? getString(R.string.listening_to, ColorUtils.getLabel(Audio442331.this, labelResId)) : shareSubject;

                // Share by launching an Intent and allowing the user to decide how
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio442331.this, audioService.getClass()));
                }

                handled = true;
                break;
            }
        }

        if(!handled)
        {
            // Not handled here -- try the superclass
            if(!super.onOptionsItemSelected(item))
            {
                return (false);
            }
        }

        return (true);
    }

    /**
     * Stores the list position each time the screen leaves the foreground, since the activity may
     * be destroyed before it returns.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the current position in the list in case we're being destroyed
        savePlaylistPosition();

        // retainingConfig is cleared on each pause; onRetainCustomNonConfigurationInstance sets
        // it.
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For the wait dialog this is where the fetch
     * starts, so showing that dialog without a pendingItem only posts an error task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case SHOW_TRACK_INFO_DIALOG:
            {
                // The dialog is filled only when opened through the track info paths; otherwise it
                // keeps its previous content.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView summaryText;

                    // Title
                    summaryText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(summaryText != null)
                    {
                        String trackTitle = this.getString(R.string.track_has_no_title);
                        if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        {
                            trackTitle = this.trackInfoTitle;
                        }

                        summaryText.setText(trackTitle);
                    }

                    // Artist
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    // Artist, album, year, shoutcast and description each follow the same rule.
                    // Non-empty text shows its heading, divider and text view; otherwise all three
                    // are hidden.
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    summaryText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if(artistHeader != null)
                        {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if(artistDivider != null)
                        {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if(summaryText != null)
                        {
                            summaryText.setText(this.trackInfoArtist);
                            summaryText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeader != null)
                        {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if(artistDivider != null)
                        {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if(summaryText != null)
                        {
                            summaryText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    summaryText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if(albumHeader != null)
                        {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if(albumDivider != null)
                        {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if(summaryText != null)
                        {
                            summaryText.setText(this.trackInfoAlbum);
                            summaryText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeader != null)
                        {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if(albumDivider != null)
                        {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if(summaryText != null)
                        {
                            summaryText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    summaryText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if(yearHeader != null)
                        {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if(yearDivider != null)
                        {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if(summaryText != null)
                        {
                            summaryText.setText(this.trackInfoYear);
                            summaryText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeader != null)
                        {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if(yearDivider != null)
                        {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if(summaryText != null)
                        {
                            summaryText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    summaryText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeader != null)
                        {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if(summaryText != null)
                        {
                            summaryText.setText(this.trackInfoShoutcast);
                            summaryText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeader != null)
                        {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if(shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if(summaryText != null)
                        {
                            summaryText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descDivider = trackInfoView.findViewById(R.id.description_line);
                    summaryText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if(descHeader != null)
                        {
                            descHeader.setVisibility(View.VISIBLE);
                        }
                        if(descDivider != null)
                        {
                            descDivider.setVisibility(View.VISIBLE);
                        }
                        if(summaryText != null)
                        {
                            summaryText.setText(this.trackInfoDescription);
                            summaryText.setVisibility(View.VISIBLE);

                            // Scroll the description to the saved location
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted, so it runs after the dialog has laid out the
                            // new text.
                            if(scrollView != null)
                            {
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
                        if(descHeader != null)
                        {
                            descHeader.setVisibility(View.GONE);
                        }
                        if(descDivider != null)
                        {
                            descDivider.setVisibility(View.GONE);
                        }
                        if(summaryText != null)
                        {
                            summaryText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case DOWNLOAD_PROGRESS_DIALOG:
            {
                // Live items fetch stream metadata; file items read tags from a bundled asset or
                // from the remote file. Either way, a callback fills the trackInfo fields and
                // shows the info dialog.
                final AudioItem item = this.pendingItem;
                if(item != null)
                {
                    // A live URI that failed before, or a null URI, skips the fetch and shows
                    // empty metadata at once.
                    if(item.type.isLive())
                    {
                        // Live streams get their info from the stream server
                        if(differsFromLastHtml(item.uri))
                        {
                            this.pendingItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
                            {
                                @Override
                                public void onResult(TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // Only codes -1 and -3 record the URL, so later requests for
                                    // this stream skip the fetch; other errors allow a retry.
                                    if(code == -1 || code == -3)
                                    {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    this.pendingItem = item;
                    // Shared by the asset and remote tasks. It clears the task and the pending
                    // item, removes the wait dialog, and fills the title, tags and description. A
                    // null info blanks the tag sections.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DOWNLOAD_PROGRESS_DIALOG);

                            trackInfoTitle = item.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(SHOW_TRACK_INFO_DIALOG);
                        }
                    };

                    if(item.isAsset())
                    {
                        // Read the tags from the bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try
                        {
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, and the URI alone otherwise. Example: folder tracks and URI
                            // a.mp3 give tracks/a.mp3.
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            // When the asset cannot be opened, the fetch is abandoned and a
                            // fallback task is posted to the handler with the item.
                            currentTask = null;
                            this.pendingItem = null;
                            if(handler != null)
                            {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                            return;
                        }
                    }

                    // Read the tags from the remote file
                    StreamInfoTask remoteTask = new StreamInfoTask(listener);
                    // Remote files go through StreamInfoTask with the item URI.
                    currentTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }

                // No item is waiting, so the dialog is dismissed, with the error toast, on the next
                // message loop instead of staying up.
                if(handler != null)
                {
                    handler.post(new TrackInfoErrorTask(this));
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
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the selected menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null)
            {
                int resId = ((getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem checkedItem = subMenu.findItem(resId);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if(subMenu != null)
            {
                RepeatMode mode = getRepeatMode();

                int resId = R.id.repeat_mode_off;
                switch(mode)
                {
                    case ONE_TRACK:
                    {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(resId);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. Codes 1, 2 and 3 map to ringtone, notification and
     * alarm, and a grant calls setSoundForItem with the stored row position. A refusal or an empty
     * result array sets nothing. Other codes go to the superclass, and the stored request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear saved results
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * When a stopped screen returns and its playlist is expandable, the ad is refreshed and the
     * playlist reloaded according to the manager's status. EXPANDED expands again, SAVED loads
     * with the one-day age, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdHelper.refresh();

            // If the playlist isn't loaded, reload it
            PlaylistStatus status = Audio442331_PlaylistManager.getStatus(Audio442331.this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DEFAULT_MIN_REFRESH_AGE_MILLISECONDS);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch and dialog state, the refresh flags and the title under keys that onCreate
     * reads back. The pending item is stored only while a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
        {
            // Get the track info again
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get the scroll position of the description if we can
        if(showingTrackInfo && trackInfoView != null)
        {
            // The description's scroll offset is read from the live dialog. When the dialog is not
            // showing, the key is left out and onCreate falls back to 0.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to playback each time the screen becomes visible. It binds the audio and cache
     * services unless a bind is already done or in flight, registers the three local receivers,
     * and redraws the controls from whatever the service reports.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service, starting it if it's not running
        if(!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            // The binding intent carries the START action and player type 0; BIND_AUTO_CREATE
            // creates the service when it is not running.
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, Audio442331.this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so it is bound only together with
            // the audio service.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null)
        {
            // These are local broadcasts, so only senders in this process using
            // LocalBroadcastManager reach these receivers.
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Restore the playback state
        refreshPlaybackUi();
    }

    /**
     * Releases what onStart acquired. It stops the blink, saves an expandable playlist when the
     * manager is idle, and cancels the cache sync. It then unbinds bound services, unregisters
     * receivers, drops cached views and stops the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // onServiceConnected starts the blink again when the screen comes back paused.
        stopBlinking();

        // Save the current state of the playlist to load when we're recreated from scratch
        if(playlistExpandable && !Audio442331_PlaylistManager.isBusy(this))
        {
            // Skipped while the manager reports that it is busy.
            savePlaylist();
        }

        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbinding also resets serviceStarting, so the next onStart binds again.
        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Remove references so we don't hold 'em
        trackTitleView = null;
        // Dropped so the next use looks the views up again.
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls background as it is. light is passed on to
     * applyThemeColors, where -1 again means using the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int light)
    {
        if(color != -1)
        {
            toolbarColor = color;

            // Theme the music controls background bar
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(light);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // To be overridden by each activity to supply the appropriate content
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
            String action = intent.getAction();

            if(!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing for now, the Service will toast error messages
                "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED replace the activity's playlist with
     * the manager's current one, apply the saved modes, hand it to the service and refresh the
     * list; LOADED also saves it and redraws the controls. NOT_LOADED starts an expansion instead.
     * An ERROR carrying ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. It is true when the service has no playlist or the same
                // one.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The saved modes override whatever the loaded playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist and deliver it to the Activity
                Playlist loadedPlaylist = Audio442331_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshAdapter();

                    updateIndicators();

                    savePlaylist();

                    // If the service has no playlist or the same one, let it use the loaded object
                    if(samePlaylist)
                    {
                        // When the service had no playlist or the same one, it takes the loaded
                        // object directly, so both share it.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // When the service is paused on this playlist, the time starts blinking again.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if("com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We need to refresh the playlist now
                expandPlaylist();
            }
            else if("com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist and deliver it to the Activity
                Playlist expandedPlaylist = Audio442331_PlaylistManager.getCurrentPlaylist();
                // Without a playlist in the manager the old list stays, but the animation still
                // stops.
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshAdapter();

                    updateIndicators();

                    if(samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if(!"com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");

                if(statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        {
                            break;
                        }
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
     * Handles playback broadcasts from the audio service. Each broadcast is ignored unless the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Don't do anything if we're not playing this playlist
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }

            // Each state sets the buttons and the blink. Preparing and Playing show pause, Stopped
            // and Paused show play, and only Paused blinks. Afterwards the rows refresh and the
            // cache sync restarts, so the row cache states follow the player.
            if("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                // Update the play/pause button and indicator if necessary
                switch(AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if(progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopping clears the title only when it does not already read no_track.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the status text unless it already shows "no track"
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws all controls, which also restarts position polling.
                    case Playing:
                    {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Update playing indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }
            else if("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the playback indicator
                if(progressBar != null)
                {
                    // The position pushed by the service, or 0 when the extra is missing.
                    int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Example: an empty text becomes no_track. A non-empty text while the service is
                // stopped becomes an empty title, unless the title already reads no_track.
                String nowPlayingText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if(!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
            {
                // Get the error message and display that
                String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                // The error message replaces the title; when the message is missing, the title
                // stays.
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist's items in line with the files and the playback state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the task reads the activity's fields through it.
         */
        Audio442331 audio;

        /**
         * Runs on a worker thread and reconciles each playlist item's cache entry, keyed by URI,
         * with the files and the player. An entry marked cached loses the mark when caching is off
         * or its file is gone. A DOWNLOADED entry becomes cached when its file exists, and NONE
         * when it does not. Returns TRUE when any entry was updated, so the rows refresh.
         */
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean refreshView = false;

            Playlist playlist = audio.playlist;

            if(playlist != null && audio.audioCacheService != null)
            {
                boolean saveAutoCache = CacheSettings.isCacheEnabled();
                boolean saveDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, queued downloads are also scheduled and the
                // playing state is moved onto the current item. Without it, only the cached and
                // downloaded checks run.
                if(audio.audioService != null)
                {
                    boolean currentPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = currentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = audio.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = audio.playlist.getItem(i);
                        if(item != null)
                        {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if(audio.audioCacheService.contains(key))
                            {
                                CacheItem cacheItem = audio.audioCacheService.getItem(key);

                                if(cacheItem.cached)
                                {
                                    // Example: an entry marked cached while caching is disabled
                                    // loses the mark, and a view refresh is requested.
                                    if(!(saveAutoCache && audio.cachedFileExists(key)))
                                    {
                                        audio.audioCacheService.setCached(key, false);
                                        refreshView = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(saveAutoCache && audio.cachedFileExists(key))
                                    {
                                        audio.audioCacheService.setCached(key, true);
                                    }
                                    else
                                    {
                                        // The file is no longer downloaded
                                        audio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }

                                    refreshView = true;
                                }

                                // Queued entries are scheduled only when auto-download is on and
                                // the item is cacheable and not live. An entry left PLAYING or
                                // STREAMING that is not the service's current item becomes
                                // STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(saveDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // It's queued, so schedule a download
                                    if(item.isCacheable() && !item.type.isLive())
                                    {
                                        audio.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrentItem))
                                {
                                    // It's not the current item in the current playlist
                                    audio.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);

                                    refreshView = true;
                                }
                            }

                            // If this item is the current item, update its state from the service
                            if(currentPlaylist && isCurrentItem)
                            {
                                // The current item takes STREAMING or PLAYING while playing,
                                // PAUSED while paused, and keeps its state otherwise.
                                CacheItem.CacheState newState;
                                if(audio.audioService.isPlaying())
                                {
                                    newState = audio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if(!audio.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                audio.audioCacheService.setState(key, newState);

                                refreshView = true;
                            }
                        }
                    }
                }
                else
                {
                    // Reached when the cache service is bound but the audio service is not.
                    int count = audio.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = audio.playlist.getItem(i);
                        if(item != null)
                        {
                            String key = item.uri;

                            if(audio.audioCacheService.contains(key))
                            {
                                CacheItem cacheItem = audio.audioCacheService.getItem(key);

                                if(cacheItem.cached)
                                {
                                    if(saveAutoCache && audio.cachedFileExists(key))
                                    {
                                        continue;
                                    }

                                    audio.audioCacheService.setCached(key, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(saveAutoCache && audio.cachedFileExists(key))
                                    {
                                        audio.audioCacheService.setCached(key, true);
                                    }
                                    else
                                    {
                                        audio.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshView = true;
                            }
                        }
                    }
                }
            }
            else if(audio.playlist != null)
            {
                AudioCacheService service = audio.audioCacheService;
            }

            // The flag is boxed so onPostExecute can read it.
            return Boolean.valueOf(refreshView);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The rows refresh only after an uncancelled run that updated something, and only
            // while the list view exists.
            if(!isCancelled() && ((Boolean)result) && audio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
