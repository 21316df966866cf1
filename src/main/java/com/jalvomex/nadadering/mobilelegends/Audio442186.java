/*
 * Shows one playlist as a scrolling list with music controls and drives its playback through a
 * bound AudioService, while an AudioCacheService tracks which tracks are downloaded. At creation
 * the playlist is loaded from a saved JSON file or expanded by the playlist manager service, both
 * of which answer through local broadcasts, or it is built at once from resource arrays.
 * PlaylistManagerReceiver adopts the delivered list, redraws the rows and hands the list to the
 * audio service. AudioServiceReceiver and a one-second progress runnable keep the seek bar, times,
 * title and play/pause buttons in step, and CacheSyncTask reconciles row cache states in the
 * background. Services are bound and receivers registered in onStart and released in onStop, so
 * every method that uses audioService or audioCacheService checks them for null first. Row context
 * menus lead to a track info dialog, to ringtone, notification or alarm setting behind two
 * permission steps, to sharing and to cache actions.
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
 * One instance serves as the click listener for the control buttons and as the row click and row
 * context menu listener of PlaylistAdapter, so taps on buttons and rows all end up in the methods
 * below.
 */
public class Audio442186
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean loggingEnabled = true;

    // Parental controls
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases the fixed type word and appends a suffix, so the result is always audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the base class this screen's title string for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio442186_activity_title);
    }

    // Package variables
    int titleResId = -1;

    // Private variables
    private int pendingRequestCode = -1;                    // Request code to handle on permission grant
    /**
     * Both pending fields hold -1 when nothing is waiting. They are set together before any
     * permission dialog opens and reset together once the request ends, and onActivityResult
     * resumes only when neither is -1.
     */
    private int pendingPermissionCode = -1;                 // Track position to handle on permission grant
    /**
     * Overwritten from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;      // Default Playback Mode
    /**
     * Created on first use by showToast and then reused, so each new message is set on the same
     * Toast object.
     */
    private Toast toast = null;
    /**
     * Set by onToolbarSwatchReady only when the swatch supplies a real color, and used as the
     * music controls background.
     */
    private int toolbarColor;
    /**
     * Tint of the play, pause, previous and next buttons and of both time labels; applyThemeColors
     * replaces it from the toolbar swatch or the toolbar theme.
     */
    private int accentColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators while their mode is off; the active mode uses
     * accentColor instead.
     */
    private int iconTint = -536870913;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Several
     * checks compare it with the no_track string, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Obtained in onServiceConnected; onStop unbinds but leaves this reference in place, and only
     * onDestroy clears it.
     */
    private AudioService audioService;                      // Audio Service
    private boolean serviceBound = false;                   // True when service is bound
    /**
     * Set before bindService is called, so a second onStart or playTrack does not bind again while
     * the first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;                  // True when we have requested service binding
    /**
     * Null until cacheConnection connects; CacheSyncTask does nothing while it is null, and the
     * download actions fall back to sending intents to the cache service.
     */
    private AudioCacheService audioCacheService;            // Audio Cache Service
    private boolean cacheBound;                             // True when cache service is bound
    private boolean ringtoneMenuEnabled = true;             // Use ringtone menu?
    private boolean notificationMenuEnabled = true;         // Use notification menu?
    private boolean alarmMenuEnabled = true;                // Use alarm menu?
    private boolean shareMenuEnabled = true;                // Use share menu?
    private boolean shareMenuVisible = true;                // Show share menu?
    /**
     * Local broadcasts stay inside this process; the receivers below are registered on it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;         // Used to register for application broadcast
    private AudioServiceReceiver audioReceiver;             // BroadcastReceiver for AudioService
    private SetRingtoneReceiver ringtoneReceiver;           // BroadcastReceiver for SetRingtoneService
    private PlaylistManagerReceiver playlistReceiver;       // BroadcastReceiver for PlaylistManager
    /**
     * Replaced when the playlist manager delivers a loaded or expanded list, or when
     * onServiceConnected adopts the service's equal list, so other code must not keep an older
     * reference.
     */
    private Playlist playlist;                              // Current playlist
    /**
     * The most recently started sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;                        // Background task for cache synchronization
    /**
     * True when the track resources allow expansion by the playlist manager; it decides whether
     * onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;                     // Does the playlist source support expansion?
    private boolean refreshPending;                         // Should we auto-play the first track?
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and remembers it in refreshMenuItem;
     * otherwise the item is removed.
     */
    private boolean refreshNeeded;                          // Should the refresh menu item be shown?
    /**
     * Null before the options menu is built and whenever refresh is not needed, which is why the
     * progress methods fall back to progressVisible.
     */
    private MenuItem refreshMenuItem;                       // The refresh menu item
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * honours it once the refresh item is found.
     */
    private boolean progressVisible;                        // True if refresh progress should be shown when the menu is ready
    /**
     * Flipped on every tick of the blink runnable to alternate the current time label between
     * visible and invisible.
     */
    private boolean blinkState = false;                     // State of current time TextView
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();          // General purpose Handler
    /**
     * Read from the default display once in onCreate.
     */
    private int rotation = -1;                              // Display rotation
    /**
     * Row index to play once both the playlist and the service are ready; refreshList and
     * onServiceConnected consume it and reset it to -1 so it plays at most once.
     */
    private int autoPlayIndex = -1;                         // Start auto-play at this index, if not -1
    /**
     * Inflated afresh whenever the track info dialog is created; onPrepareDialog fills its rows
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;                             // The view inflated as the track info screen
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and a saved
     * true value makes onCreate load the playlist with no age allowance.
     */
    boolean showingTrackInfo;                               // Are we showing track info?
    private CacheBinding cacheHandle;
    /**
     * Vertical scroll offset of the track info text, saved with the instance state and reapplied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the track info dialog. setTrackInfo fills them and onCreate restores
     * them, and onPrepareDialog hides every row whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched. When it survives recreation through the saved
     * bundle, onCreate asks the playlist manager to load with no age allowance.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by isDifferentHtml with a live stream URI to decide whether fresh stream metadata
     * must be fetched; volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastHtml;

    // Views
    private ImageButton playButton;
    /**
     * The button and text views are found lazily and cached. onStop and playTrack drop some of
     * them so the next use looks them up again.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Also serves savePlaylistState, which reads the first fully visible row, and refreshList,
     * which scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the share text for one track. With a title, any of artist, album and year follow in
     * parentheses, separated by commas and kept in that order, and a web URI is appended after a
     * space; without a title the URI alone is used. Example: title Song, artist Band, no album,
     * year 1999, no web link gives "Song (Band, 1999)". The text is then put into the listening_to
     * format string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                description = title;
                // The parentheses appear only if at least one detail exists, so a bare title stays
                // "Song" rather than "Song ()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Add the details in parentheses
                    description = title + " (";
                    // Each branch puts a comma only between details that are present: artist and
                    // year without album gives "Band, 1999", and album alone gives just the album.
                    if (hasArtist)
                    {
                        description = description + artist;
                        if (hasAlbum)
                        {
                            description = description + ", " + album;
                            if (hasYear)
                                description = description + ", " + year;
                        }
                        else if (hasYear)
                            description = description + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        description = description + album;
                        if (hasYear)
                            description = description + ", " + year;
                    }
                    else if (hasYear)
                        description = description + year;
                    description = description + ')';
                }
                // The link follows the details, so title, artist and link give "Song (Band) "
                // followed by the URI.
                if (item.hasWebUri())
                {
                    // Append the link
                    if (description.length() > 0)
                        description += " ";
                    description = description + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
                description = item.uri;
        }

        // Even an empty description goes through the format string, so the result holds whatever
        // text listening_to carries around it.
        return getString(R.string.listening_to, description);
    }

    /**
     * Changing system sounds needs the write settings grant only from Build.VERSION_CODES.M
     * onward; below that the answer is always true.
     */
    private boolean canWriteSettings()
    {
        boolean status = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            status = Settings.System.canWrite(this);
        return status;
    }

    private boolean isDifferentHtml(String html)
    {
        // A null input is never treated as different, so no fetch starts for a track without a
        // URI.
        return html != null && !html.equals(lastHtml);
    }

    private boolean cachedFileExists(String filename)
    {
        // Answers false until the cache service is bound or when the name is empty. Otherwise the
        // cache service maps the name to a path and the file's existence decides; CacheSyncTask
        // passes track URIs here from its background thread.
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getPath(filename)).exists();
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays in the background.
     * The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, both of which hide the refresh
     * progress shown at the end.
     */
    private void expandPlaylist()
    {
        // Create the intent
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442186_PlaylistManager.class);

        // Start building the playlist...
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Identifies this list to the playlist code; onCreate gives the station list the same
        // path, so both ways of building describe the same list.
        builder.path = "Audio442186/playlist_867437_245788_442186";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle and repeat come from saved preferences so the rebuilt list keeps the user's
        // modes.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Records which activity owns the list by its class name.
        builder.ownerClassName = this.getClass().getName();

        // ...set the static singleton for the playlist...
        Audio442186_PlaylistManager.setCurrentPlaylist(builder.build());

        // ...and initialize the intent for expansion
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442186_track_files);
        // The manager receives resource ids rather than the strings themselves and reads the
        // titles, descriptions and types arrays alongside the files array.
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442186_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442186_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442186_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442186_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, which later loadPlaylist
        // calls read back.
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Called last, after the work is queued; if the menu is not built yet the request is only
        // remembered.
        showRefreshProgress();
    }

    /**
     * Asks the playlist manager to read the saved JSON file, passing the largest age in
     * milliseconds the caller will accept. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
     * which makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        // Create the intent
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.action.LOAD", null, this, Audio442186_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442186_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync()
    {
        // Every call starts a new task and overwrites the reference, so onStop cancels only the
        // latest one.
        cacheTask = new CacheSyncTask();
        // Must be set before execute, because doInBackground reads the playlist and both services
        // through this field.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Brings the list in line with the current playlist, then restores the scroll position and
     * starts any requested auto-play. It is called after a playlist arrives or is built, and does
     * nothing before onCreate has found the RecyclerView.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // Restore the list
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442186));
        else
        {
            // Reusing the adapter and only swapping its playlist keeps the RecyclerView's adapter
            // instance stable across refreshes.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Runs after the adapter has the new list, so the sync task walks the same playlist the
        // rows show.
        startCacheSync();

        // Restore the list index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex lives in this activity's own preferences, written by savePlaylistState, unlike
        // the mode preferences that getPrefs opens; a missing value scrolls to the top.
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start auto-play if requested
        if (playlist != null && audioService != null)
        {
            boolean isPlaying = false;
            // An explicit auto-play index takes priority over refreshPending, and both are cleared
            // afterwards so playback starts at most once.
            if (autoPlayIndex >= 0)
            {
                isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on another list. Example: the
                // service paused on this same list leaves the paused track alone, yet the index is
                // still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    // Start with the selected track
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                refreshPending = false;
            }
            else if (refreshPending)
            {
                isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    // Start with the first track
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Opens the named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE keys, kept
     * apart from the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Records the first fully visible row and, when a playlist exists, the player state name and
     * current index. It runs in onPause and before a manual refresh, so refreshList can later
     * scroll back to the same row.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Get the top list index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example on an empty list, and that is stored as 0.
            if (listIndex == -1)
                listIndex = 0;

            // Save the preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        //  The current state of the audio player
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and holds a playlist that isSameAs ours. Broadcast
     * handling, button state and the prev/next behaviour all depend on this test.
     */
    private boolean isPlayingCurrent()
    {
        boolean playingCurrent = false;

        if (audioService != null && playlist != null)
            playingCurrent = playlist.isSameAs(audioService.getPlaylist());

        return playingCurrent;
    }

    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view puts the progress indicator in the toolbar;
            // progressVisible is cleared because the request has been carried out.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        }
        else
            progressVisible = true;
    }

    private void hideRefreshProgress()
    {
        // Works whether or not the menu exists, and always clears the deferred request so
        // onCreateOptionsMenu does not show progress again.
        MenuItem item = refreshMenuItem;
        if (item != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        progressVisible = false;
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing and while the playing list is ours; in every
        // other case play shows, so exactly one of the two is visible whenever both views exist.
        boolean showPause = playing && isPlayingCurrent();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the whole player area from the service state. It is called after binding, on Playing
     * broadcasts, after playTrack and when a list is loaded. The seek bar is looked up each time
     * because onStop drops it.
     */
    private void refreshPlaybackUi()
    {
        // Get the controls
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or with another list playing, everything returns to the idle look:
            // disabled seek bar at zero, both times at 0:00, the no_track title and the play
            // button.
            if (audioService == null || !isPlayingCurrent())
            {
                // Disable seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service reports it is prepared;
                // before that the bar just stays at zero.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none has been set or the no_track text is
                    // showing, so an error message or broadcast text already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service could not report one, so the bar and
                    // label fall back to zero.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // Starts the one-second progress loop, which keeps rescheduling itself while
                    // the service is playing.
                    if (audioService.isPlaying())
                    {
                        // Start updating progress
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                    seekBar.setProgress(0);

                // Listen for changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. Programmatic setProgress calls report fromUser as
                        // false and so do not feed back into seekTo. The label follows the drag
                        // even when another list is playing, but seeking happens only for ours.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrent())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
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
                // Placed after the listener is set up so the buttons match the service's current
                // playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current list to the manager through its static slot and asks it to write the JSON
     * file; the manager reports the outcome as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        // Create the intent
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.action.SAVE", null, this, Audio442186_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442186_playlist.json");
        Audio442186_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void stopTitleBlink()
    {
        // After stopping the timer the label is made visible, so it is not left hidden halfway
        // through a blink.
        if (blinkHandler != null && currentTimeView != null)
        {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the row as current, then hands our list to the service and asks it to play the row.
     * Nothing is sent when the adapter has no item there or the service is not bound yet. The
     * caller must ensure recyclerView is set.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The action string comes from the service, and the intent targets the service's
            // runtime class.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Forces the next setTrackTitle to look the view up again.
            trackTitleView = null;

            // Bind to the service
            if (!serviceBound)
            {
                // When not yet bound, the connection callback refreshes the UI; otherwise it is
                // refreshed at once.
                bindRequested = true;
                bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    // Hands our playlist to the service, keeping the service's current track where possible
    private void synchronizeCurrentPlaylist(Playlist newPlaylist)
    {
        // Works only with a known service and a non-null new list. A service without a playlist
        // just receives the new one. A service holding a list that neither matches our current
        // list nor isSameAs the new one keeps its own list untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    // Leaves without calling setPlaylist, so a service playing an unrelated list
                    // is not disturbed.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise that item is searched in the new list,
                    // first as an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Example: the service plays item X, its index is -1, and X sits at
                            // row 6 of the new list; index becomes 6. If X is not found even by
                            // URI, index stays -1.
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copied even when the lists match, so the new list reports the service's real
                // playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex goes back to 0 after every hand-over in this method.
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the audio service binding. On connect it redraws the player, restarts the paused
     * blink, reconciles our playlist with the service's and runs any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through a reference whose get() may return null,
            // which is why the code below checks audioService again.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on our list makes the time label blink straight away, as
            // the Paused broadcast would.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // Start the blink timer
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            // Refresh the playlist
            if (playlist != null && audioService != null)
            {
                // A service list that isSameAs ours replaces our object, so rows show the
                // service's current index. A service without a list, or with an empty one,
                // receives ours. A service with a different non-empty list is left alone.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    boolean synchronizePosition = playlist.isSameAs(currentPlaylist);
                    if (synchronizePosition)
                    {
                        // Update our playlist and refresh the UI
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Give the adapter the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        // The adapter must get the same object as playlist, otherwise rows and
                        // controls would read different current indexes.
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    // Use our playlist as the one currently playing
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit auto-play index wins over refreshPending. Both are cleared so
                // playback starts only once. As in refreshList, it starts only if the service is
                // stopped, or paused on another playlist.
                if (autoPlayIndex >= 0)
                {
                    // Autoplay requested
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayIndex);
                    // Cleared whether or not playback started, so a later connection does not
                    // replay the index.
                    autoPlayIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    // Autoplay first track
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from saved preferences because the service may have
            // pushed other modes into its list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last reference, and null checks
            // elsewhere do not catch a dead connection.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding. Once connected it names the cache data files to use and
     * starts a sync so the rows show cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Both file names are given before startCacheSync, because the sync task reads cache
            // entries through this service.
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442186_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheHandle is dropped with the connection, and onStop skips unbinding once the flag
            // is false.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The first tick hides the label because blinkState starts false; each tick then
                // flips the state, so the label alternates at the BlinkTimer's interval.
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * The time label is looked up once and cached; if the layout has none, the call does nothing.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated before the view lookup, so saved state and the no_track
        // comparisons see the new text even when the view is missing.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Null or empty messages are ignored; others replace the text of the single reused toast and
     * show it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The saved name is turned back into the enum, with OFF when the key is missing; valueOf
     * throws if the stored name is not a RepeatMode constant. The playlist, service and OFF
     * fallbacks run only when no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // What is the repeat mode?
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies one repeat mode everywhere in a fixed order: service, our playlist, indicator, saved
     * preference and finally an optional toast. A null or empty message shows nothing, which the
     * menu handlers rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Distribute the new mode to the audio service and our own Playlist (if any)
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Let the user know what just happened
        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Update shuffle mode in UI
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Set shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Distribute the new mode to the audio service and our own Playlist (if any)
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist)))
                serviceList.shuffle();
        }
        updateShuffleIndicator(mode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Let the user know what just happened
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same lookup as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // What is the shuffle mode?
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Update repeat mode in UI
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            switch (mode)
            {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Update drawables with this new color
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor != -1)
            accentColor = primaryColor;
        else
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar_theme attribute accentColor keeps its previous value, the field
            // default on the first call.
            if (resId != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        }
        // iconTint starts equal to accentColor and keeps that value when no toolbar theme is set.
        iconTint = accentColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // The theme's secondary text color becomes the indicator tint, with accentColor passed
        // along to getSecondaryTextColor.
        if (resId != 0)
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);

        // Update drawables
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    // Updates the seek bar and current time while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Ends the loop once the service reference is gone; the loop also stops when the seek
            // bar has been dropped, since no new post is made.
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Schedule this task again in one second.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    // Stores the track info shown in the track info dialog
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        // The metadata is compared by reference with TrackMetadata.empty(), and a non-empty song
        // title is placed under the item title after a blank line. Example: item title Station and
        // song title Tune give Station, an empty line, then Tune.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Five lines in order: online or offline, from a non-zero or zero status, then current
            // and unique listeners, peak, maximum and bitrate, each filled from the metadata
            // numbers.
            shoutcast = new StringBuilder()
                .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
        // info set through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes an info fetch: the task and pending item are cleared at once, and the dialog work
     * is posted to the main-thread handler, so this may be called from any thread.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog drops the progress dialog from the activity's managed dialogs,
                    // so it is neither restored on recreation nor reused stale; dialog 2 is then
                    // prepared from the stored fields.
                    removeDialog(3);
                    setTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(track.uri);
                }
            });
        }
    }

    /**
     * Follows the audio service's broadcasts and keeps the player area in step. Everything is
     * ignored unless our playlist is the one in the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Is this intended for us?
            boolean playingCurrent = isPlayingCurrent();
            if (!playingCurrent)
                return;

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
            {
                String extra = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state)
                {
                    // Preparing shows the pause button and resets the time before any audio plays,
                    // so a tap on a row gets immediate feedback.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing redraws everything through refreshPlaybackUi, which also restarts
                    // the one-second progress loop.
                    case Playing:
                        // Get current position and duration
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused leaves the position alone and starts the blink timer, which the
                    // Preparing, Playing and Stopped cases stop again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null)
                            blinkHandler.start();
                        break;

                    // The seek bar is looked up again because onStop drops it and a Stopped
                    // broadcast can arrive before refreshPlaybackUi runs.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when something other than the no_track text is
                        // showing, so the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // After any state change the rows are redrawn and a cache sync runs, which moves
                // the playing, streaming or paused marker to the right row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The new position, in the same units as the seek bar, defaults to 0 when the
                    // extra is missing.
                    int time = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String extra = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped, any
                // other incoming text becomes empty when a real title is showing, matching the
                // Stopped case.
                if (extra == null || extra.length() == 0)
                    extra = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        extra = "";
                }
                setTrackTitle(extra);
            }
            else if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)
                && "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
            {
                // Service errors take the place of the track title; a missing message leaves the
                // title alone.
                String extra = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (extra != null)
                    setTrackTitle(extra);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Turns playlist manager broadcasts into actions. PLAYLIST_NOT_LOADED starts an expansion,
     * PLAYLIST_EXPANDED and PLAYLIST_LOADED install the delivered list, and ERROR hides the
     * progress after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Is this a playlist ready?
            if (!"com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Playlist not loaded. Expand playlist instead.
                if ("com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                    expandPlaylist();

                    // Playlist expanded?
                else if ("com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                    // Decided before our playlist is replaced: the service may take the new list
                    // only if it has none or holds a list that isSameAs our old one.
                    boolean synchronizePosition = false;
                    if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                        synchronizePosition = true;

                    // Save user choice for repeat and shuffle if available
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // Replace our playlist with the static playlist from the service
                    Playlist staticPlaylist = Audio442186_PlaylistManager.getCurrentPlaylist();
                    // The delivered list comes from the manager's static slot; if it is empty
                    // nothing is replaced, but the progress is still hidden.
                    if (staticPlaylist != null)
                    {
                        playlist = staticPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // Synchronize with service
                        if (audioService != null && playlist != null)
                            synchronizeCurrentPlaylist(playlist);

                        // Pass it on
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        // When the earlier decision allowed it, the service is given the new list
                        // here even if synchronizeCurrentPlaylist left it alone.
                        if (synchronizePosition)
                        {
                            // Use updated playlist
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    // Runs whether or not a list was delivered, because PLAYLIST_EXPANDED ends the
                    // work that expandPlaylist began showing.
                    hideRefreshProgress();
                }

                // Did an error occur?
                else if (!"com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING hides the
                    // progress, since in this class only an expansion, or an expansion already
                    // running in onCreate, shows it.
                    String status = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                    if (status != null)
                    {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus)
                        {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            case ERROR_LOADING:
                                break;
                            case ERROR_SAVING:
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Every action other than PLAYLIST_LOADED ends here, so the code below handles
                // only a loaded list.
                return;
            }

            // Should the service take over the loaded playlist?
            boolean synchronizePosition = false;
            // The loaded path repeats the expanded one, then saves the list back and redraws the
            // player area.
            if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                synchronizePosition = true;

            // Save user choice for repeat and shuffle if available
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Replace our playlist with the static playlist from the service
            Playlist staticPlaylist = Audio442186_PlaylistManager.getCurrentPlaylist();
            if (staticPlaylist != null)
            {
                playlist = staticPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // Synchronize with service
                if (audioService != null && playlist != null)
                    synchronizeCurrentPlaylist(playlist);

                // Pass it on
                refreshList();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                savePlaylist();
                if (synchronizePosition)
                {
                    // Use updated playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                // Show current player status in UI
                refreshPlaybackUi();
                // After a load, a service already paused on our list resumes the blinking time
                // label.
                if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    // Start the blink timer
                    if (blinkHandler != null)
                        blinkHandler.start();
                }
            }
        }
    }

    // AsyncTask for synchronizing playlist with cache data
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity, set by startCacheSync before execute; every field the task reads or
         * changes goes through it.
         */
        Audio442186 activity;

        // Run on UI thread
        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; rows are redrawn only when something
            // changed and the task was not cancelled.
            Boolean updated = (Boolean)result;
            if (isCancelled() == false && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        // Run in background
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Do we have a playlist and cache service yet?
            Playlist playlist = activity.playlist;
            // Nothing is done until both a playlist and a bound cache service exist, so an early
            // sync returns false and changes nothing.
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Cache settings are read once per run, so a change made during the loop takes
                // effect on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the service known, the loop also corrects playing markers and starts queued
                // downloads; the branch further down only reconciles the cached flags.
                if (activity.audioService != null)
                {
                    // Is our playlist playing?
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioServiceTrack;
                    // isPlaying is false when another list is playing, so the marker step at the
                    // end of the loop is skipped for every row whatever the item comparison gives.
                    if (isPlaying)
                        audioServiceTrack = activity.audioService.getCurrentItem();
                    else
                        audioServiceTrack = AudioItem.empty();

                    // Is this track cached, playing, or streaming?
                    int count = activity.playlist.size();
                    // The cancel check in the loop condition lets onStop end a long sync between
                    // rows.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        // Is there a track to process?
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            // Do we have info on this track?
                            String fromUri = item.uri;
                            boolean isAudioServiceTrack = item.isSameAs(audioServiceTrack);
                            // Only URIs already known to the cache are reconciled; other rows can
                            // still receive a playing marker below.
                            if (activity.audioCacheService.contains(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // Example: a row flagged cached whose file was deleted, or any
                                // cached row while caching is off, loses its cached flag and the
                                // list is marked for redraw.
                                if (cacheItem.cached)
                                {
                                    // The item marked "cached" may not have an associated file
                                    if (!(cacheEnabled && activity.cachedFileExists(fromUri)))
                                    {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download without the cached flag becomes cached
                                    // if its file exists, otherwise it goes back to NONE; either
                                    // way the rows are redrawn.
                                    if (cacheEnabled && activity.cachedFileExists(fromUri))
                                        activity.audioCacheService.setCached(fromUri, true);
                                    else
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                // Start downloading a queued item
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued rows are handed to the downloader,
                                // but only cacheable, non-live tracks.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                        activity.audioCacheService.queueDownload(item.uri);
                                }

                                // If AudioService isn't playing this item, mark as not playing
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isAudioServiceTrack))
                                {
                                    // A PLAYING or STREAMING marker on a row the service is not
                                    // playing from our list is a leftover and is set to STOPPED.
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Is the AudioService playing (or paused on) this track?
                            if (isPlaying && isAudioServiceTrack)
                            {
                                // Yes - set "streaming" or "playing" accordingly
                                if (activity.audioService.isPlaying())
                                {
                                    // The row the service is on gets STREAMING or PLAYING
                                    // depending on how the audio is fed, or PAUSED when paused; a
                                    // stopped service leaves the row's state as it is.
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Is this track cached?
                    int count = activity.playlist.size();
                    // Without the service only the cached flags are reconciled, by the same rules
                    // as above; no download is started and no marker is changed.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        // Is there a track to process?
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            // Do we have info on this track?
                            String fromUri = item.uri;
                            if (activity.audioCacheService.contains(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached)
                                {
                                    // The item marked "cached" may not have an associated file
                                    if (!(cacheEnabled && activity.cachedFileExists(fromUri)))
                                    {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(fromUri))
                                        activity.audioCacheService.setCached(fromUri, true);
                                    else
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // If the cache status changed, refresh the list
            return new Boolean(updated);
        }

        // Cancel background thread
        @Override
        protected void onCancelled()
        {
        }
    }

    // Called when a list item is clicked
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Called when a context menu is created for a list item
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Add options
        if (playlist != null && playlist.isValidIndex(index))
        {
            // Only continue if we can get the current item
            AudioItem item = playlist.getItem(index);
            // The group id carries the action and the item id carries the row index, which
            // onContextItemSelected reads back. The track info entry needs a readable item.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry appears only on devices that report a phone type, because
            // setRingtone refuses that type without telephony.
            if (ringtoneMenuEnabled && isGsmPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Inflates the toolbar menu, then decides from the saved flags whether the share and refresh
     * items stay. A remembered refresh progress request is carried out as soon as the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Should we expose the "share" menu item?
        if (shareMenuVisible)
        {
            // Share menu is visible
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
            menu.removeItem(R.id.share);
        // refreshMenuItem is updated each time the menu is built, so the progress methods always
        // act on the current item or on null.
        if (refreshNeeded)
        {
            // Find the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Should the refresh progress be shown now?
            if (progressVisible)
                showRefreshProgress();
        }
        else
        {
            // Just remove the "refresh" menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and the menu as well.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Called after the delay, at least one chance to load an ad
    @Override
    public void onDelayedAdLoad()
    {
        // After the base class has had its delayed load, the content ad area in this layout is
        // loaded too.
        super.onDelayedAdLoad();

        // Get the content ad layout
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    // Called when the activity is starting
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate must run first; the view lookups below depend on the content view set
        // during it.
        super.onCreate(savedInstanceState);

        // Track broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title for the toolbar
        setToolbarTitle(R.string.Audio442186_activity_title);

        // Inflate the music controls
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than one taken
            // from the stub.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
                controls.setVisibility(View.GONE);
        }

        // Get the play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Get the pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Get the previous button
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Get the next button
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Get the shuffle indicator
        ImageButton shuffleToggleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleToggleButton != null)
            shuffleToggleButton.setOnClickListener(this);

        // Get the repeat indicator
        ImageButton repeatToggleButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatToggleButton != null)
            repeatToggleButton.setOnClickListener(this);

        // Get the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on row content, which lets the RecyclerView skip some
        // layout work when items change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolve the title resource
        if (titleResId == -1)
            titleResId = ColorUtils.getLabelResId(this);

        // Restore the activity state
        boolean refreshPlaylist;
        // A saved track info dialog or a pending info fetch sets refreshPlaylist, which makes the
        // load below accept no saved file age.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            refreshPlaylist = showingTrackInfo;
            // Each key here must match the one written in onSaveInstanceState.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                refreshPlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            refreshPlaylist = false;

        // Was a track requested for auto-play?
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // A negative value or a missing extra means no auto-play. The index is used once the
            // playlist and service are both ready. A recreated screen does not play it again.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // onCreate always starts with refreshPending false.
        refreshPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built right away. When the manager is already busy, its broadcast will bring the
        // result instead.
        if (!Audio442186_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442186_track_types, R.array.Audio442186_track_files);

            // Can we reload the playlist?
            if (playlistExpandable)
            {
                // Expandable lists keep the refresh item in the toolbar.
                refreshNeeded = true;

                // Use the saved playlist if it is less than a day old, unless restoring track info
                long maxAge = !showingTrackInfo && !refreshPlaylist ? DateUtils.DAY_IN_MILLIS : 0L;
                // Example: a fresh start accepts a saved file up to DateUtils.DAY_IN_MILLIS old,
                // 86,400,000 ms, while restoring the track info dialog passes 0.
                loadPlaylist(maxAge);
            }
            else
            {
                // Build a station playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Built from the four resource arrays with the same path as expandPlaylist, and
                // then shown at once through refreshList, since no manager broadcast will follow.
                builder.path = "Audio442186/playlist_867437_245788_442186";
                builder = builder.fromResources(this, R.array.Audio442186_track_files, R.array.Audio442186_track_titles, R.array.Audio442186_track_descriptions, R.array.Audio442186_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start both flags come from the resources; after recreation the restored
            // values are kept.
            if (savedInstanceState == null)
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio442186_track_types, R.array.Audio442186_track_files);

            // Is the playlist currently being expanded?
            if (Audio442186_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Update content ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad loads once at creation and again in onDelayedAdLoad.
        AdHelper.loadAd(this, contentAdLayout);

        // Get the rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read from the default display, when one is returned.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while the info is
     * fetched. Both are managed dialogs, so onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // A new view is inflated whenever the dialog is created, and kept in trackInfoView for
            // onPrepareDialog and onSaveInstanceState.
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Dismissing with OK or by cancelling clears showingTrackInfo, so
                            // recreation does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            // Cancelling stops the fetch and removes the dialog, so the next request builds a new
            // one; without a running task, cancelling only closes it.
            case 3:
            {
                // Progress dialog while the track info is retrieved
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                // Any other id is left to the base class.
                return super.onCreateDialog(id);
        }
    }

    // Called when we are ready to start the activity
    @Override
    protected void onStart()
    {
        // Binds both services once, registers the three local receivers if they are missing and
        // redraws the player. onStop undoes each step.
        super.onStart();

        // Update player type
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !bindRequested)
        {
            // The cache service is bound under the same guard, so it is rebound only when the
            // audio binding is requested again.
            bindRequested = true;
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers for broadcasts
        if (audioReceiver == null)
        {
            // Every action AudioServiceReceiver handles, plus TRACK_CHANGED, is listed in this
            // filter.
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
        {
            // The five manager actions are namespaced to this screen, so broadcasts meant for
            // other playlist screens do not reach this receiver.
            IntentFilter playlistFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Runs before the new connection exists; until it does, the UI reflects whatever
        // audioService still refers to from before, or the idle look when it is null.
        refreshPlaybackUi();
    }

    // Called when the activity is about to become visible.
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The scroll position and player state are saved each time the screen leaves the
        // foreground, so refreshList can restore them later.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is about to be recreated for a configuration change; onPause
        // clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Called when the options menu is about to be shown
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the appropriate shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle sub-item that matches the saved mode: SEQUENTIAL checks off, any
        // other mode checks on.
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Show the menu item as selected
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Check the appropriate repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // Show the menu item as selected
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat off is checked unless the saved mode is ALL_TRACKS or ONE_TRACK.
                int resId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Called when user chooses a menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        // Items that set handled to true return true here. The rest, including both shuffle items
        // after they have run, are passed to the base class.
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                // Scrolls only when our list is in the service and not stopped; otherwise a toast
                // reports that there is no current track.
                if (isPlayingCurrent() && !audioService.isStopped())
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Builds the share text from the service's now-playing text and link when it is
            // prepared, otherwise from our list's current item; example: title Tune with a web
            // link gives the listening_to text followed by a space and the link.
            case R.id.share:
                String shareString = "";
                if (audioService != null && audioService.isPrepared())
                {
                    // Get the currently playing track title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                    {
                        String defaultString = getString(R.string.no_track);
                        if (!title.equals(defaultString))
                            shareString = getString(R.string.listening_to, title);
                    }

                    // Does this item have a link?
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri())
                    {
                        // Yes - add the link
                        if (shareString.length() > 0)
                            shareString += " ";
                        shareString += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareString = describeItem(currentItem);
                }
                // When no track text was found, the screen's label fills the listening_to message.
                if (shareString.length() == 0)
                {
                    // Specify generic message
                    shareString = getString(R.string.listening_to, ColorUtils.getLabel(this, titleResId));
                }
                // A plain-text ACTION_SEND lets the user choose any app that accepts shared text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, because the expanded list arrives through
                // refreshList, which scrolls back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        // Did WE handle the menu item?
        if (handled == false)
        {
            // Didn't handle - pass item into super
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled == true)
                return true;
            return false;
        }
        else
            return true;
    }

    // Called when a context menu item is selected
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the menu information
        int position = item.getItemId();
        // The item id carries the row index set in onCreateContextMenu and the group id selects
        // the action; an id of -1 is left to the base class.
        if (position != -1)
        {
            // Process the menu item
            switch (item.getGroupId())
            {
                // Track info only records the row as pendingItem and shows the progress dialog;
                // onPrepareDialog starts the fetch for it.
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            track.type.isLive();

                            // Open the progress dialog while the info is retrieved
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                // The group number doubles as the request code: 1 ringtone, 2 notification, 3
                // alarm. Settings write access is checked first, and the storage permission step
                // follows through setRingtoneWithPermission.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                // Shares one row's description; an empty text becomes the screen label, and a
                // missing playlist or row is reported by toast.
                case 4:
                    if (shareMenuEnabled)
                    {
                        // Get the shared text
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(position);
                            if (track != null)
                            {
                                String shareText = describeItem(track);
                                if (shareText.length() == 0)
                                {
                                    // Specify generic message
                                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, titleResId));
                                }

                                // Create the share intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                // Could not get selected item
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // No current playlist error
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Download and play builds a play intent carrying the row index, playlist id,
                // manager prefix and title, together with a PendingIntent that reloads the saved
                // list. The cache service gets the wrapped play intent to fire after the download,
                // directly when bound or through a DOWNLOAD intent with AUTOPLAY otherwise.
                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLive())
                        {
                            final int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent cachedIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                            cachedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                            cachedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                cachedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
                            cachedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442186_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                cachedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                            Intent loadIntent = Audio442186_PlaylistManager.createLoadIntent(this, "Audio442186_playlist.json");
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). PendingIntents that differ only in
                            // extras are otherwise treated as the same one, and a later request
                            // would overwrite an earlier one.
                            cachedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Uses the request id drawn above, which is separate from the one for
                            // the load intent, so the two PendingIntents stay distinct.
                            PendingIntent pendingStartIntent = PendingIntent.getService(this, requestId, cachedIntent, 0);
                            if (pendingStartIntent != null)
                            {
                                // Use cache service, if available
                                if (audioCacheService != null)
                                    audioCacheService.download(track.uri, false, true, pendingStartIntent);
                                else
                                {
                                    Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingStartIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Download only queues the file, or sends DOWNLOAD with AUTOPLAY false when the
                // cache service is not bound; live streams and non-cacheable tracks are skipped.
                case 12:
                    // Download
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLive())
                        {
                            // Use cache service, if available
                            if (audioCacheService != null)
                                audioCacheService.queueDownload(track.uri);
                            else
                            {
                                // Post the intent to the cache service for later processing
                                Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; otherwise the choice does nothing.
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                            audioCacheService.cancelDownload(track.uri);
                    }
                    break;

                // Both play entries simply call playTrack for the row.
                case 14:
                case 15:
                    // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row that is current in the list the service is
                // playing, and only when that list is ours.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // Pause
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // Stop
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                // Rewinding the playing row seeks to 0 and zeroes the int value the cache service
                // keeps for its URI. For any other row only that value is zeroed, which needs the
                // cache service; the rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean doRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            // Rewind the current track
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setIntValue(playlist.getUri(position), 0);
                            doRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setIntValue(playlist.getUri(position), 0);
                            doRefresh = true;
                        }
                        if (doRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deleting goes through the bound cache service, or through a DELETE intent naming
                // the URI when it is not bound.
                case 19:
                    // Delete the cached file
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteFromCache(track.uri);
                            else
                            {
                                Intent uncacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                uncacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", track.uri);
                                startService(uncacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups are passed on to the base class.
                    return super.onContextItemSelected(item);
            }

            // We handled the selection
            return true;
        }
        else
            // We didn't handle the item - pass it in
            return super.onContextItemSelected(item);
    }

    // Prepares the dialog boxes
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every showing of a managed dialog, so dialog 2 is refilled from the stored
        // fields and dialog 3 starts a new fetch each time it is shown.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Update the track info
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String text = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        if (text == null || text.length() == 0)
                            text = getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    // Do we have an artist?
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each info row has a heading, a line and a text view that are shown or hidden
                    // together; album, year, stream metadata and description below follow the same
                    // rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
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

                    // Do we have an album?
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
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

                    // Do we have a year?
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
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

                    // Do we have shoutcast metadata?
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    // Do we have a description?
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling before layout would have nothing to move.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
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
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Get information about this track
                final AudioItem track = pendingItem;
                if (track != null)
                {
                    // For live streams, metadata is fetched only when isDifferentHtml says the URI
                    // differs; otherwise the dialog opens at once with empty metadata.
                    boolean stream = track.type.isLive();
                    if (stream)
                    {
                        if (isDifferentHtml(track.uri))
                        {
                            // Get new stream info
                            pendingItem = track;
                            final TrackCallback trackCallback = new TrackCallback(this, track);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(trackCallback);
                            currentTask = fetchTask;
                            // The callback receives the result, and currentTask lets cancel and
                            // onDestroy stop the fetch.
                            fetchTask.execute(new String[] {track.uri});
                        }
                        else
                            showTrackInfo(track, TrackMetadata.empty());
                    }
                    else
                    {
                        // Get info on a file stored in assets or elsewhere
                        pendingItem = track;
                        // Non-live tracks are examined as files, read from assets or from their
                        // URI, and the callback is told when the info is loaded.
                        final TrackInfoLoadedCallback infoLoadedCallback = new TrackInfoLoadedCallback(this, track);
                        // Asset tracks are opened under the playlist folder: folder music with URI
                        // a.mp3 opens music/a.mp3, while an empty or missing folder uses the URI
                        // alone.
                        if (track.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(infoLoadedCallback);
                            currentTask = assetTask;
                            try
                            {
                                // Read the file from the playlist folder in assets
                                final String playlistPath = track.uri;
                                String filename = null;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder))
                                    filename = playlistPath;
                                else
                                    filename = folder + "/" + playlistPath;
                                assetTask.execute(getAssets().openFd(filename));
                            }
                            catch (IOException e)
                            {
                                // When openFd fails, for example because the asset is missing, the
                                // fetch state is cleared and a TrackReadyRunnable is posted for
                                // the track.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new TrackReadyRunnable(this, track));
                                }
                            }
                        }
                        else
                        {
                            // Other tracks are examined through their URI on a background task.
                            StreamInfoTask streamTask = new StreamInfoTask(infoLoadedCallback);
                            currentTask = streamTask;
                            streamTask.execute(new String[] {track.uri});
                        }
                    }
                }
                else
                {
                    // With no pending track, dialog 3 cannot fetch anything, so a
                    // TrackInfoFailedRunnable is posted instead.
                    if (handler != null)
                        handler.post(new TrackInfoFailedRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    // Called when the activity is stopped
    @Override
    protected void onStop()
    {
        // Releases in a fixed order: save the list, cancel the sync, unbind both services,
        // unregister the receivers, drop the cached views, hide progress and stop the blink.
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio442186_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop synchronizing cache data
        if (cacheTask != null)
        {
            // cancel(true) may interrupt the worker, and its loop also checks isCancelled between
            // rows.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from audio service
        if (serviceBound)
        {
            // bindRequested is reset only here, so onStart binds again next time; a bind that
            // never connected keeps both flags as they were.
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers for broadcasts
        if (audioReceiver != null)
        {
            // Each receiver is unregistered and set to null, which lets onStart register a fresh
            // one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // The title view and seek bar are dropped so the next redraw finds them in the current
        // layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // Started again in onServiceConnected when the next start finds the service paused.
        stopTitleBlink();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Called when the activity is about to be destroyed
    @Override
    protected void onDestroy()
    {
        // Cancel any outstanding tasks
        if (currentTask != null)
        {
            // Cancels a running info fetch so its callback does not reach a destroyed activity.
            currentTask.cancel(true);
            currentTask = null;
        }

        // Reset state info
        pendingItem = null;
        // Cleared after the tasks, because the service is not used once the activity is gone.
        audioService = null;
        super.onDestroy();
    }

    // Save instance state to bundle
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here are the ones onCreate reads back when the activity is recreated.
        super.onSaveInstanceState(outState);

        // Save state
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the key is left out, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so a refresh progress request made before the menu existed survives recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Called when the activity is restarted
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are reloaded on restart. An EXPANDED status expands again and
        // SAVED loads the file with a one-day limit; any other status changes nothing.
        if (playlistExpandable)
        {
            // Reload or expand the playlist depending on its last status
            AdHelper.refresh();
            PlaylistStatus status = Audio442186_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // One day, the same limit onCreate uses.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    // Handles the music control buttons
    @Override
    public void onClick(View view)
    {
        // Handles the control buttons. Play and pause always talk to the service; previous and
        // next move the service only when it plays our list, and otherwise move the current row
        // locally without playing.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands our list to the service even when it was playing another one, and
                    // starts from our current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous asks the service to step back only when our list is playing; otherwise
                // the current row moves back and the rows are redrawn.
                if (isPlayingCurrent())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    // Move back without playing
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrent())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    // Move forward without playing
                    if (playlist != null)
                    {
                        // The MANUAL reason tells the playlist the step came from the user.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Set toggled shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Change user's repeat mode preference
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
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

    // Set ringtone, after ensuring we have required permissions
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        // Check for permission
        pendingRequestCode = requestCode;
        // The request is recorded first so the rationale dialog and onRequestPermissionsResult can
        // continue with the same row and sound type.
        pendingPermissionCode = position;

        // Storage write permission is the second gate after write settings; once granted, the
        // sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If the user has declined before, a confirm dialog explains the need first; OK
            // requests the permission with the recorded code, while Cancel or dismissing clears
            // the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Ask the user for permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int i)
                                      {
                                          // Did the user accept or decline?
                                          switch (i)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // Request the permission
                                                  ActivityCompat.requestPermissions(Audio442186.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE: // continue
                                              default:
                                                  // Reset permission state
                                                  pendingRequestCode = -1;
                                                  pendingPermissionCode = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialogInterface)
                                      {
                                          // Reset permission state
                                          pendingRequestCode = -1;
                                          pendingPermissionCode = -1;
                                      }
                                  });
            }
            else
            {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // We have permission - set the ringtone
            switch (requestCode)
            {
                // Maps the group number to a RingtoneManager type: 1 ringtone, 2 notification, 3
                // alarm. The pending pair is cleared afterwards.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    // Asks the user to allow modifying system settings
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // Records the request, then asks the user to allow changing system settings; declining or
        // dismissing clears the pending pair.
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int i)
                              {
                                  switch (i)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // Open the system settings screen for this app
                                          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                          intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                          startActivityForResult(intent, 50);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE: // continue
                                      default:
                                          // Reset permission state
                                          pendingRequestCode = -1;
                                          pendingPermissionCode = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialogInterface)
                              {
                                  // Reset permission state
                                  pendingRequestCode = -1;
                                  pendingPermissionCode = -1;
                              }
                          });
    }

    // Called after the permission is granted/denied
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code equals the menu group, so the granted case sets the matching sound for
        // the recorded row. A denial or an empty result, which means the request was interrupted,
        // only clears the pending pair.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted - set the ringtone
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted - set the notification sound
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted - set the alarm sound
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes not raised by this class go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    // Called after user returns from the write settings screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen returns no useful result code, so the grant is checked again. If it
        // is given and a request is pending, the flow continues to the storage permission step.
        if (requestCode == 50)
        {
            // Were we granted permission?
            if (canWriteSettings())
            {
                // Handle pending permission request
                if (pendingRequestCode != -1 && pendingPermissionCode != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionCode);
            }
            else
            {
                // Reset permission state
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        // Pass the event to the parent method
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Sets the device ringtone
    private void setRingtone(int position, int ringtoneType)
    {
        // Make sure we can check the device's external storage status
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // Get the selected item
            AudioItem item = null;
            if (playlist != null)
            {
                // An out-of-range index leaves the item null, and the user is told the row could
                // not be read.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    // Live streams cannot become system sounds, and the toast names the requested
                    // type.
                    if (item.type.isLive())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (isGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Create the intent
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        // The service receives the track, the playlist folder and the
                        // RingtoneManager type; SetRingtoneService then broadcasts RINGTONE_SET or
                        // ERROR.
                        serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // Start the service intent
                        startService(serviceIntent);
                    }
                    else
                    {
                        // The ringtone cannot be set on a device without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            // We can't access the device's external storage
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Returns the text for the audio type
    private String getTypeName(int audioType)
    {
        // Accepts only the three RingtoneManager types used in this class and throws
        // IllegalArgumentException for any other value.
        int resId = 0;
        switch (audioType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
        return getString(resId);
    }

    // Returns whether the device has telephony
    private boolean isGsmPhone()
    {
        // True unless the device reports PHONE_TYPE_NONE; CDMA phones count too, and a missing
        // TelephonyManager is treated as a phone.
        boolean status = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                status = false;
        }
        return status;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // Not a detail activity
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Shows the activity toolbar
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Update content based on toolbar color
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkColor)
    {
        // Update music controls background
        if (primaryColor != -1)
        {
            // A primaryColor of -1 leaves the music controls background alone, while the theme
            // colors below are applied in every case.
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        // The swatch's dark color becomes the accent; -1 makes applyThemeColors fall back to the
        // toolbar theme.
        applyThemeColors(darkColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is left to the shared checker, passed this
        // activity and the fixed key material.
        return parentChecker.isReachable(this, "material");
    }

    // Provides an array of parent class names
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The type name given to analytics, matching the word used in getEventName.
        return "Audio";
    }

    // Called by toolbar to set the content view
    @Override
    protected void setContentView()
    {
        // The base class calls this to install the layout, which holds the stub, the list and the
        // ad area that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
