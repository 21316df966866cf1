/*
 * Shows an audio playlist in a RecyclerView above a play, pause, seek and mode bar, and drives
 * playback by sending intents to a bound AudioService. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio442326_PlaylistManager, whose local broadcasts replace the playlist field and pass it to
 * the player through syncServicePlaylist. Shuffle and repeat modes live in a named preferences
 * file and are read back on each use. onStart binds the player and cache services and registers
 * the receivers, and onStop saves, cancels, unbinds and unregisters them in turn.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
 * The activity is its own click, row-click and row context-menu listener; the playlist field, the
 * audioService reference and the pending permission fields are shared by the callbacks below, most
 * of which run on the main thread, while CacheSyncTask.doInBackground reads the same fields on a
 * background thread.
 */
public class Audio442326 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    public String[] getParentClassNamesArray()
    {
        // The list comes from the activity_000_classes string array, so changing it means editing
        // that resource rather than this method.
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
        // parentChecker is one static instance shared by every instance of this activity; the
        // "material" key is passed to it unchanged.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // onCreate calls methods on the R.id.recycler view without a null check, so the audio_main
        // layout must contain it; every other view looked up in this class is checked for null.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio442326_activity_title);
    }

    /**
     * Builds the share text for one item. With a title, the non-empty fields follow in parentheses
     * in artist, album, year order, then the URL when hasWebUri() is true. For example, title "Song",
     * artist "Band" and year "1999" give "Song (Band, 1999)", then a space and the URL. Without a
     * title only the URL is used. A null item leaves the inserted text empty, but the result still
     * goes through listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        // s stays empty for a null item or for an item with neither title nor URI, so the
        // listening_to text then receives an empty argument.
        String s = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Only the first field present has no comma before it: with no artist, album
                // "Best" and year "1999" give "Song (Best, 1999)", and a year alone gives "Song
                // (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Track Title (Artist, Album, Year)
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }

                s = title;
                // The URL is appended only when hasWebUri() is true, so a titled track that is not
                // a web URI shares just its title and details.
                if (item.hasWebUri())
                {
                    if (s.length() > 0)
                    {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                s = item.uri;
            }
        }

        // The finished text is substituted into the listening_to string resource as its format
        // argument.
        return getString(R.string.listening_to, s);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareActionEnabled starts true and is not reassigned in this class, so the share item is
        // pinned to the toolbar with the share icon; when false the item is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is set only for expandable playlists. refreshMenuItem is kept so
        // updateRefreshMenu and hideRefreshProgress can expand or collapse its action view later,
        // and it is set to null when the item is removed so those methods skip it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that began before the menu existed left startProgressWhenReady set, so the
            // progress view is expanded now that the item exists.
            if (startProgressWhenReady)
            {
                updateRefreshMenu();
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
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is shown, so the checked shuffle and repeat entries follow the
        // persisted modes even after they were changed through the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    // default is grouped with OFF, so a repeat mode this switch does not list
                    // checks the "off" entry.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = repeatSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for the two shuffle entries, and for the repeat entries when there
        // is no playlist, so those items are also passed to super at the end.
        boolean handled = false;
        int id = item.getItemId();
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        switch (id)
        {
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries change the mode only when a playlist exists, although
                // setRepeatMode itself accepts a null playlist.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String description = "";
                // The service's now playing text is used whenever the service has a prepared
                // track, which is checked with isPrepared rather than isPlayingCurrentPlaylist;
                // the no_track placeholder is skipped so the fallback further down can apply.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The current item's URI is appended after a space only when it is a web URI.
                    if ((audioItem != null) && audioItem.hasWebUri())
                    {
                        if (description.length() > 0)
                        {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                }
                else
                {
                    // Without a prepared service, the local playlist's current item is described,
                    // but only when a current index has been chosen; -1 means none.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        description = describeTrack(currentItem);
                    }
                }
                // Falls back to the app label so the shared text is never empty.
                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    // The stop request is sent as a start command with the service's own stop
                    // action; handled is set even without a service, so super never sees this
                    // item.
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio442326.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before the manager rebuilds the playlist, so
                // refreshPlaylistView can scroll back to it when PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // isPlayingCurrentPlaylist checks audioService for null first, so isStopped is
                // only called on a bound service; otherwise a toast reports that there is no
                // current track.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped())
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                String gotoTrackMessage = getString(R.string.no_current_track);
                Toast.makeText(this, gotoTrackMessage, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Lower-cases "Audio" and appends the suffix, so the result is always "audio_event".
     */
    static private String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    static private boolean retainState = true;

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Every key written here is read back in onCreate under the same name, so renaming a key here
     * means renaming it there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is stored only while a track info fetch is in progress; finding it on restore
        // tells onCreate that the progress dialog was open.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog view at save time; when the dialog is not
        // showing, the key is not written and onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // onCreate recomputes playlistExpandable except when the manager is still loading during
        // recreation; startProgressWhenReady lets the refresh progress reappear once the options
        // menu exists.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Contents and visibility of the track info dialog. They are filled by showTrackInfoDialog or
     * by the TrackInfoCallback in onPrepareDialog, read when that dialog is prepared and saved
     * across recreation; the dialog's OK and cancel handlers clear showingTrackInfo.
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
     * Set when the track info dialog is first created and used to find its fields and scroll view;
     * null until that happens.
     */
    private View trackInfoView;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle. Besides being saved across recreation, it is compared
     * with the no_track string to tell the placeholder from real titles.
     */
    private String statusText;
    private boolean retainingInstance;
    private int lastRotation = -1;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    private boolean shareActionEnabled = true;
    /**
     * -1 means no track to autoplay. The AutoPlayTrack extra is read only on first creation and
     * used once, by refreshPlaylistView or onServiceConnected, whichever first sees both a
     * playlist and a bound service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean startFromBeginning;
    /**
     * True when the playlist comes from Audio442326_PlaylistManager instead of straight from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu then shows it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set only when the activity is being recreated for a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers with it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442326_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) as the inflated id makes the inflated controls keep the id from their own
            // layout instead of taking the stub's id.
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles their
        // visibility; every control routes its clicks to onClick, which dispatches by view id.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The same LinearLayoutManager is read by savePlaylistState for the first visible row and
        // used by refreshPlaylistView and the goto item to scroll.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // labelResId starts at -1 and is resolved only once.
        if (labelResId == -1)
        {
            labelResId = ColorUtils.getLabelResId(this);
        }

        // True when the activity was recreated while a track info fetch was in progress.
        boolean restoredInfoDialog = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoredInfoDialog = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also refills statusText; a null saved text
            // leaves the view as inflated.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated activity has already had its autoplay track.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;
        // While the manager is already loading, no new load is started here; the manager's
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast then supplies the playlist.
        if (!Audio442326_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442326_track_types, R.array.Audio442326_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // The limit is one day. An open or pending info dialog
                // passes 0 instead.
                if (showingTrackInfo || restoredInfoDialog)
                {
                    maxAge = 0;
                }
                // The result arrives later through PlaylistManagerReceiver; until then the
                // playlist field is null and the list has no adapter.
                loadPlaylist(maxAge);
            }
            else
            {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // persisted shuffle and repeat modes, so it exists before the service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442326/playlist_867437_245788_442326";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                    R.array.Audio442326_track_files,
                    R.array.Audio442326_track_titles,
                    R.array.Audio442326_track_descriptions,
                    R.array.Audio442326_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                this.playlist = trackExpander.build();
                // The audio service is usually not bound yet at this point, so any autoplay
                // request waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // On first creation the expandable flag is computed here; after recreation the
            // restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442326_track_types, R.array.Audio442326_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the refresh progress is shown at once, or deferred
            // until the options menu exists.
            if (Audio442326_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linear = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linear);

        WindowManager wmgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings({"deprecation"}) Display display = wmgr.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the foreground colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands the activity's playlist to the service and starts it at the
                // playlist's current index, or 0 without a playlist; nothing happens before the
                // service is bound.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio442326.this, audioService.getClass());
                    int currentTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio442326.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio442326.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is playing this playlist, it moves to the previous track
                // itself; otherwise only the local cursor moves and the list is redrawn to show
                // the new current row.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio442326.this, audioService.getClass());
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
                        Toast.makeText(Audio442326.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Mirrors the previous button; the local advance passes the MANUAL reason because
                // the user asked for it.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio442326.this, audioService.getClass());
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
                        Toast.makeText(Audio442326.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and any other mode
                // becomes SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a mode the
                // switch does not list is left as it is.
                switch (repeatMode)
                {
                    default:
                        break;
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The argument is used as the foreground colour: onToolbarSwatchReady passes the swatch's text
     * colour, and -1 means read the text colour of the toolbar_theme attribute. inactiveColor is
     * then the theme's secondary text colour derived from activeColor, or equals activeColor when
     * that attribute is absent.
     */
    private void applyThemeColors(int statusBackground)
    {
        if (statusBackground == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar_theme attribute, activeColor keeps its previous value.
            if (theme != 0)
            {
                int backgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = backgroundColor;
            }
        }
        else
        {
            activeColor = statusBackground;
        }
        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            int accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
            inactiveColor = accentColor;
        }

        // Transport buttons, title and times use activeColor; the shuffle and repeat indicators
        // start with inactiveColor and are recoloured by updateShuffleIndicator and
        // updateRepeatIndicator.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView previousImage = (ImageView)findViewById(R.id.prev);
        if (previousImage != null)
        {
            previousImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleShown = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleShown != null)
        {
            shuffleShown.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatShown = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatShown != null)
        {
            repeatShown.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Views are looked up lazily; onStop clears seekBar and trackTitleView so they are looked up
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped after every tick, so the current time text alternates between shown and hidden;
     * stopBlinking sets it visible again.
     */
    private boolean textBlinkVisible = false;
    // toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (textBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    /**
     * Created on the main thread while the activity is constructed, so runnables posted to it run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the current one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. onServiceConnected may swap in the service's own instance when both
     * are the same playlist, and the manager's broadcasts replace it with the loaded or expanded
     * one.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate resolves it once through ColorUtils; it names the label used when share
     * text would otherwise be empty.
     */
    int labelResId = -1;

    /**
     * isNewBadHtml returns false for a URI equal to this value, which makes onPrepareDialog skip
     * the metadata fetch and show empty metadata; the value is restored from saved state.
     */
    volatile String lastBadHtml;

    /**
     * The sound code (1 ringtone, 2 notification, 3 alarm) and row of a request waiting on a
     * permission prompt or the settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The request is stored first so the asynchronous permission paths can finish it. Code 3
     * becomes system type 4: an alarm request for row 5 calls setSystemSound(5, 4) once storage
     * permission is granted.
     */
    private void setSoundWithPermission(int sound, int trackIndex)
    {
        pendingRequestCode = sound;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested again once they confirm
                String confirmMessage = getString(R.string.file_save_permission_request);

                showConfirmDialog(confirmMessage, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The listener reads the stored code; it becomes the permission
                                // request code, which onRequestPermissionsResult maps back to the
                                // sound type.
                                ActivityCompat.requestPermissions(Audio442326.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Cancel or any other button drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
            }
        }
        else
        {
            // Permission has already been granted
            switch (sound)
            {
                // Codes other than 1, 2 and 3 do nothing here, and the pending fields are cleared
                // in every case.
                case 1:
                {
                    setSystemSound(trackIndex, 1);
                    break;
                }
                case 2:
                {
                    setSystemSound(trackIndex, 2);
                    break;
                }
                case 3:
                {
                    setSystemSound(trackIndex, 4);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the sound code given to requestPermissions, mapped as in
        // setSoundWithPermission, and the row comes from the field stored before the prompt. The
        // pending fields are cleared after every result, including codes passed to super.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSystemSound(pendingTrackIndex, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylist(long maximumAgeMilliseconds)
    {
        // Asks the manager to load the saved JSON playlist within the given maximum age;
        // PlaylistManagerReceiver adopts a loaded playlist and starts an expansion on
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.action.LOAD", null, this, Audio442326_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442326_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMilliseconds);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442326_PlaylistManager.class);
        // The manager receives a new playlist carrying the path, the persisted modes and this
        // class as owner, plus the resource ids of the four track arrays, and is asked to save the
        // result to the same JSON file after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442326/playlist_867437_245788_442326";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio442326_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442326_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442326_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442326_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442326_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442326_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress, or defers it until the options menu exists;
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
        updateRefreshMenu();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync()
    {
        // Each call replaces cacheSyncTask, and onStop cancels only the task the field holds at
        // that time.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void refreshPlaylistView()
    {
        // Returns when called before onCreate has set up the list.
        if (recyclerView == null)
        {
            return;
        }
        int rowLayoutId = R.layout.audio_list_row_audio442326;
        // The adapter is created once, with this activity as its click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowLayoutId);
            recyclerView.setAdapter(adapter);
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

        // Scrolls back to the row saved under listIndex by savePlaylistState, or to row 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both a playlist and a bound service; otherwise onServiceConnected handles
        // it later.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean playingLoadedPlaylist = playlist.isSameAs(playingPlaylist);
                // The requested track is played only when the service is stopped, or paused on
                // another playlist, so a paused session of this playlist is kept. When isStopped
                // is false and the service is paused here, autoPlayTrack 3 plays nothing, yet
                // still becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !playingLoadedPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromBeginning = false;
            }
            else if (startFromBeginning)
            {
                Playlist playingPlaylist = audioService.getPlaylist();
                boolean playingLoadedPlaylist = playlist.isSameAs(playingPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingLoadedPlaylist))
                {
                    playTrackAt(0);
                }
                startFromBeginning = false;
            }
        }
    }

    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            // Needs the list adapter attached by refreshPlaylistView, since the item is taken from
            // it; without an item or a service, only the local current index changes.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            // The service gets this playlist, autoplay off and a play command for the row; without
            // a binding it is bound with the same intent and serviceStarting is set so onStart
            // does not bind again.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio442326.this, audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi treat the title as unset and
            // fill it with the service's now playing text.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms through the seek bar while the service reports playing,
        // so the chain ends once playback stops or onStop clears the seek bar.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position == -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True from onServiceConnected until onStop or a disconnection; serviceStarting marks a bind
     * under way, and with either set onStart does not bind again.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean serviceStarting = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is taken to be a ServiceBinder. serviceReference.get() may still yield null,
            // which the checks below allow for.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // The UI is redrawn first, so the seek bar and title match the service before the
            // playlists are reconciled.
            refreshPlayerUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist playlistService = audioService.getPlaylist();
                // A service without tracks takes this playlist, with start index 0 and autoplay
                // off.
                if ((playlistService == null) || (playlistService.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(playlistService))
                {
                    // When both are the same playlist, the activity adopts the service's object so
                    // the current index it holds is shared, and the adapter switches to that
                    // object too.
                    playlist = playlistService;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlistService);
                    }
                }
                if (autoPlayTrack >= 0)
                {
                    // As in refreshPlaylistView, autoplay never interrupts this playlist's playback.
                    boolean playingLoadedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingLoadedPlaylist))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning)
                {
                    // Unlike autoplay, this start from the first track does not check the
                    // service's playback state.
                    playTrackAt(0);
                    startFromBeginning = false;
                }
            }
            // The indicators are redrawn from the persisted modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy drops
            // it.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding cacheHelper;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442326_cache.dat");
            // The sync runs once the cache service is set up; a sync started earlier by
            // refreshPlaylistView returns without changes while audioCacheService is null.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private void updatePlayPauseButtons(boolean showPause)
    {
        // The pause button shows only while playback is on this playlist; when both buttons exist,
        // exactly one of them is visible.
        boolean forCurrent = showPause && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (forCurrent)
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
            if (forCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String format)
    {
        // Looks the view up on first use and keeps it; a layout without that view turns these
        // calls into no-ops.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(format);
        }
    }

    private void setTotalTimeText(String format)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(format);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is absent, so saved state and the placeholder
        // checks stay consistent.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0))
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // Maps the name to the cache service's file path and checks that the file exists; false
        // when the service is unbound or the name is null or empty.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * doInBackground reads the activity's playlist and service fields on a background thread and
     * reconciles each row's cache entry, returning whether anything changed; onPostExecute then
     * redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio442326 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean dirty = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isPlayingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(); isCurrentTrack is then only used together with
                    // isPlayingCurrent, which is false.
                    AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An entry flagged as cached loses the flag when caching is
                                // disabled or its file is absent; a DOWNLOADED entry without the
                                // flag gets it when the file exists and falls back to NONE
                                // otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && activity.cachedFileExists(url)))
                                    {
                                        // clear cached flag if the file was moved or deleted
                                        activity.audioCacheService.setCached(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(url))
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState newState = cacheItem.state;
                                // With auto-download on, QUEUED entries of cacheable, non-live
                                // items are queued again; PLAYING or STREAMING entries that are
                                // not the service's current track of this playlist are set to
                                // STOPPED.
                                if (cacheAutoDownload && (newState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (((newState == CacheItem.CacheState.PLAYING) || (newState == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingCurrent || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's entry follows the player: playing and streaming
                            // gives STREAMING, playing otherwise gives PLAYING, paused gives
                            // PAUSED, and any other state leaves the entry unchanged through
                            // continue.
                            if (isPlayingCurrent && isCurrentTrack)
                            {
                                CacheItem.CacheState updateState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        updateState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        updateState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    updateState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(url, updateState);
                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the cached flag and the DOWNLOADED state
                    // are reconciled; playback states are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(url))
                                    {
                                        continue;
                                    }
                                    // clear cached flag if the file was moved or deleted
                                    activity.audioCacheService.setCached(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(url))
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A task cancelled in onStop leaves the views alone, and the list is redrawn only when
            // some entry changed.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system write-settings screen resumes the stored request if access is
        // now granted, which still passes through the storage permission check; otherwise the
        // request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // these should have been stored off before
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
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
     * Kept apart from the sound codes 1 to 3, which serve as runtime permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private void requestWriteSettingsPermission(final int soundType, int trackIndex)
    {
        // Stores the request, explains it, and on OK opens the system screen that grants this app
        // write access to system settings; the answer comes back through onActivityResult.
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        String confirmMessage = getString(R.string.write_settings_permission_request);

        showConfirmDialog(confirmMessage, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Checks audioService for null first, so callers may use audioService after a true result;
        // true means the service's playlist isSameAs the activity's.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            // The local playlist is shuffled in place when shuffle is turned on; turning it off
            // only changes the mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist loadedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (loadedPlaylist != null)
        {
            loadedPlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when hasSameOrder reports an order different
            // from the local playlist, or when there is no local playlist.
            boolean isSamePlaylist = (playlist != null) ? !loadedPlaylist.hasSameOrder(playlist) : true;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && isSamePlaylist)
            {
                loadedPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new mode.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleShown = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleShown != null)
        {
            int color;
            // SHUFFLE keeps the current drawable in the active colour; SEQUENTIAL resets the
            // drawable in the inactive colour, and unlisted modes are drawn the same way as
            // SEQUENTIAL.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleShown.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }
                default:
                {
                    shuffleShown.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleShown.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleShown.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatShown = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatShown != null)
        {
            int color;
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending in
            // the active colour; OFF and unlisted modes show the repeat icon in the inactive
            // colour.
            switch (mode)
            {
                case OFF:
                {
                    repeatShown.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatShown.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatShown.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatShown.setColorFilter(ThemeUtils.getAttrColor(Audio442326.this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default:
                {
                    repeatShown.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatShown.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatShown.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is told first, then the local playlist, the indicator and the REPEAT_MODE
        // preference that getRepeatMode reads back.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            // The stored name decides the mode: an absent key gives OFF, and valueOf returns the
            // matching constant or throws IllegalArgumentException for an unknown name. It does
            // not return null, so the playlist and service fallback is reached only when
            // getSettingsPrefs returns null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            // Works like getRepeatMode with the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as
            // row 0.
            if (first == RecyclerView.NO_POSITION)
            {
                first = 0;
            }
            // These go to this activity's own preferences from getPreferences, not to the shared
            // settings file; refreshPlaylistView reads listIndex back.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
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
     * Unlike getPreferences, this file is named explicitly, so every activity opening the same
     * name reads the same shuffle and repeat settings.
     */
    static final String SETTINGS_PREFS_FILENAME = "com.jalvomex.nadadering.mobilelegends.AudioActivity";

    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences(SETTINGS_PREFS_FILENAME, MODE_PRIVATE);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // playerType is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The player and cache services are bound only when no binding exists or is under way; the
        // START action intent is the one used to bind the player.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, Audio442326.this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already held, and onStop unregisters and clears
        // it, so starts and stops stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the idle state until the service connects, or the live state when it already is
        // connected.
        refreshPlayerUi();
    }

    private void refreshPlayerUi()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean isPlayingCurrentPlaylist = (audioService != null) && isPlayingCurrentPlaylist();
            if (isPlayingCurrentPlaylist)
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced by the service's now playing text only when the view
                    // is not cached, no text is set, or the placeholder is showing, so other text
                    // already on screen is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position == -1)
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    duration = audioService.getDuration();
                    if (duration == -1)
                    {
                        setTotalTimeText("0:00");
                    }
                    else
                    {
                        String readableDuration = TimeFormatter.format(duration);
                        setTotalTimeText(readableDuration);
                    }
                    // While playing, the progress updater starts one second later and then keeps
                    // itself going.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // progress set by code does not seek, while the time text follows the
                        // thumb either way.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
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
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                // Idle state: disabled seek bar at zero, play button visible, "0:00" times, the
                // no_track title, no blinking and a redrawn list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String defaultTime = "0:00";
                setCurrentTimeText(defaultTime);
                setTotalTimeText(defaultTime);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylistToService()
    {
        // The manager saves the playlist passed through setCurrentPlaylist to the same JSON file
        // that loadPlaylist reads.
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.action.SAVE", null, this, Audio442326_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442326_playlist.json");
        Audio442326_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout linear = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linear);
    }

    void stopBlinking()
    {
        // Restores visibility so stopping during a hidden phase does not leave the time blank;
        // nothing happens before the view has been looked up once.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNewBadHtml(String html)
    {
        // True only for a non-null URI different from lastBadHtml: with lastBadHtml "a", the URI
        // "b" gives true, "a" gives false and null gives false.
        boolean showProgress = false;
        if (html != null)
        {
            if (html.equals(lastBadHtml))
            {
                showProgress = false;
            }
            else
            {
                showProgress = true;
            }
        }
        return showProgress;
    }

    private MenuItem refreshMenuItem;

    private void updateRefreshMenu()
    {
        // Expands the refresh item's action view to show progress, or sets startProgressWhenReady
        // so onCreateOptionsMenu does it once the item exists.
        boolean progressPending = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        startProgressWhenReady = progressPending;
    }

    private void hideRefreshProgress()
    {
        // Collapses the progress view and drops any deferred request for it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and current track every time the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Only manager-backed playlists are saved, and not while the manager is already saving;
        // resource playlists are rebuilt in onCreate.
        if (playlistExpandable && !Audio442326_PlaylistManager.isSaving(this))
        {
            savePlaylistToService();
        }
        // The cache sync is cancelled before the services are unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // serviceStarting is cleared too, so the next onStart binds again.
            serviceStarting = false;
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
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The service connection starts the blink again when playback is still paused.
        stopBlinking();
    }

    @Override
    protected void onDestroy()
    {
        // A pending track info fetch is cancelled and its item dropped, so nothing is left to
        // restore or show.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        // Dropped here because onServiceDisconnected leaves the reference set.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // After a stop, a manager-backed playlist follows the manager's stored status: EXPANDED
        // expands again, SAVED loads with a one-day limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio442326_PlaylistManager.readStatus(this);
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
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background colour; the text colour goes on to applyThemeColors, where -1
        // likewise falls back to the theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void setSystemSound(int trackIndex, int soundType)
    {
        // soundType is a system type (1 ringtone, 2 notification, 4 alarm), not the menu code.
        // External storage must be mounted and the row valid; live streams are refused, and
        // ringtones are refused without telephony. Otherwise SetRingtoneService gets the item, the
        // playlist folder and the type; its RINGTONE_SET and ERROR actions are registered in
        // onStart.
        String sdState = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(sdState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (soundType == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        int id;
        // Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, so the
        // menu code 3 must be turned into 4 before it reaches here.
        switch (type)
        {
            case 1:
            {
                id = R.string.ringtone;
                break;
            }
            case 2:
            {
                id = R.string.notification_sound;
                break;
            }
            case 4:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // refills them each time they are shown.
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag keeps a closed dialog from being restored after
                            // recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog creates a fresh one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Ids passed to showDialog and removeDialog; any other id goes to the superclass.
     */
    static private final int DIALOG_TRACK_INFO = 2;
    static private final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filled only while the dialog should be showing; each optional section hides its
                // heading, divider and text when its value is null or empty, and an empty title
                // shows the track_has_no_title text.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String titleValue = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(titleValue);
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeader != null) { artistHeader.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (artistHeader != null) { artistHeader.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistText != null) { artistText.setVisibility(View.GONE); }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeader != null) { albumHeader.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (albumHeader != null) { albumHeader.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumText != null) { albumText.setVisibility(View.GONE); }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeader != null) { yearHeader.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (yearHeader != null) { yearHeader.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearText != null) { yearText.setVisibility(View.GONE); }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeader != null) { shoutcastHeader.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                    }
                    else
                    {
                        if (shoutcastHeader != null) { shoutcastHeader.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeader != null) { descriptionHeader.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting delays the scroll until the dialog's views are laid out,
                                // so the offset restored from saved state can be applied.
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
                        if (descriptionHeader != null) { descriptionHeader.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null)
                {
                    // A live stream's metadata is fetched from its URI unless the URI is null or
                    // equals lastBadHtml, in which case the info dialog opens at once with empty
                    // metadata.
                    if (item.type.isLive())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            gettingTrackInfoItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataDownloadListener(this, item));
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = item;
                        // For other tracks, the callback closes the progress dialog, fills artist,
                        // album and year from info, using empty strings when info is null, and
                        // opens the info dialog with the item's title and description.
                        TrackInfoCallback observer = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                stopBlinking();
                                infoTask = null;
                                gettingTrackInfoItem = null;
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened relative to the playlist folder when one is set; for
                        // example, folder "audio" and url "a.mp3" give "audio/a.mp3". This path
                        // reads playlist.folder only when a playlist exists. If opening fails, the
                        // dialog shows empty metadata.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(observer);
                            infoTask = assetTask;
                            try
                            {
                                String assetName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                {
                                    assetName = folder + "/" + assetName;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Tracks that are not assets are read from their URI by a
                            // StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(observer);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is removed, and the error toast shown,
                    // on a later message rather than during its own preparation.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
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
     * The running fetch and its item; a non-null item means the progress dialog belongs to it, and
     * it is saved under GettingTrackInfo for recreation.
     */
    TrackInfoTask infoTask;
    AudioItem gettingTrackInfoItem;

    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
    {
        // Clears the fetch state at once, then on the handler's thread removes the progress dialog
        // and builds the dialog fields.
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText;
                    // Metadata is used unless it is null or the very TrackMetadata.empty() object.
                    // A song title goes under the item title after a blank line: "Station" and
                    // "Song" give "Station", two line separators, then "Song".
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text, followed by the listener,
                        // peak, maximum and bitrate lines, each on its own line.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = status
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;

                    // Live stream info has no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one click listener, which tells them apart by its which argument; the
        // cancel listener handles dismissal by back or an outside touch.
        AlertDialog.Builder dialogBuilder = builder.setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Invalid positions get no menu. Each entry's item id is the row position and its group id
        // the action.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, the same test
            // setSystemSound applies.
            if (ringtoneMenuEnabled && hasPhone())
            {
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position and the group id is the action, as set in
     * onCreateContextMenu. A position of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        boolean handled = false;
        if (position != -1)
        {
            Intent intent;
            switch (item.getGroupId())
            {
                default:
                    return super.onContextItemSelected(item);
                case GROUP_ID_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLive();
                            // The item is stored and the progress dialog shown; onPrepareDialog
                            // then starts the fetch for it.
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_RINGTONE:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // Write-settings access is checked first; without it the system screen
                        // opens and onActivityResult resumes with the same code. Code 1 later
                        // becomes system type 1.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_NOTIFICATION:
                {
                    if (notificationMenuEnabled)
                    {
                        // Same path as the ringtone entry; code 2 maps to system type 2.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_ALARM:
                {
                    if (alarmMenuEnabled)
                    {
                        // Same path again; code 3 maps to system type 4.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_SHARE:
                {
                    if (shareMenuEnabled)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // The share text describes the pressed row, not the playing track.
                                String description = describeTrack(audioItem);
                                if (description.length() == 0)
                                {
                                    description = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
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
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_ADD_TO_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD command with autoplay off starts the cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_PLAY_AND_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            // A play command for the row is wrapped in a PendingIntent to run
                            // after the download, with a load PendingIntent for the saved
                            // playlist. Distinct IdGenerator codes keep each PendingIntent apart
                            // from earlier ones whose intents differ only in extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442326_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty())
                            {
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio442326_PlaylistManager.createLoadIntent(this, "Audio442326_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent
                                    .getService(this, requestCode, intent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service downloads directly with the play
                                // PendingIntent; otherwise a DOWNLOAD command carries it with
                                // autoplay on.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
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
                    handled = true;
                    break;
                }
                case GROUP_ID_REMOVE_FROM_CACHE:
                {
                    // Cancelling a download needs a bound cache service; without one the entry is
                    // ignored.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_DELETE_FROM_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // A bound cache service deletes directly; otherwise a DELETE command
                            // starts the cache service with the item's URI.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_PLAY_AND_STOP:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // Stop and pause act only on the row the service is currently playing from
                        // this playlist.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_PLAY_AND_PAUSE:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case GROUP_ID_PLAY_AND_PLAY:
                case GROUP_ID_PLAY_AND_PLAY2:
                {
                    // Both play groups start the row through playTrackAt.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case GROUP_ID_PLAY_AND_RESTART:
                {
                    boolean refresh = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        // Restart seeks the playing row to 0 and sets the cache service's int
                        // value for its URI to 0; for another row only that value is reset, which
                        // needs a bound cache service. The list is redrawn when anything changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setIntValue(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setIntValue(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        return handled ? true : super.onContextItemSelected(item);
    }

    private boolean canWriteSettings()
    {
        boolean hasPermission;
        // Before VERSION_CODES.M there is no runtime check for this access, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }
        else
        {
            hasPermission = true;
        }
        return hasPermission;
    }

    private boolean hasPhone()
    {
        // A device without a TelephonyManager counts as having a phone; one reporting
        // PHONE_TYPE_NONE does not.
        boolean hasPhone = false;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int type = tm.getPhoneType();
            if (type != TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = true;
            }
        }
        else
        {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Replaced from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private CacheSyncTask cacheSyncTask;

    /**
     * Group ids of context menu entries; they only need to differ from one another, and
     * onCreateContextMenu adds groups 1 to 4 and 6.
     */
    private static final int GROUP_ID_INFO = 6;
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_PLAY_AND_CACHE = 11;
    private static final int GROUP_ID_ADD_TO_CACHE = 12;
    private static final int GROUP_ID_REMOVE_FROM_CACHE = 13;
    private static final int GROUP_ID_DELETE_FROM_CACHE = 19;
    private static final int GROUP_ID_PLAY_AND_PLAY = 14;
    private static final int GROUP_ID_PLAY_AND_PLAY2 = 15;
    private static final int GROUP_ID_PLAY_AND_PAUSE = 16;
    private static final int GROUP_ID_PLAY_AND_STOP = 17;
    private static final int GROUP_ID_PLAY_AND_RESTART = 18;

    /**
     * Each flag gates both adding the entry in onCreateContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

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

    // hands the new playlist to the audio service, keeping the playing track and player state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // If the service's playlist does not match the activity's playlist field and is
                // not the same as the new one, the method returns without touching the service.
                // The receivers assign the field to the new playlist before calling.
                if (!servicePlaylist.matches(this.playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the item is looked up in the new playlist, by item and then
                    // by URI. With index -1 and current URI "b.mp3" at row 2 of the new playlist,
                    // row 2 becomes current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Whenever the service had a playlist, the new one takes over its playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or its playlist isSameAs the old one.
                boolean isPlayingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio442326_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    // The loaded playlist takes the persisted modes, is handed to the service,
                    // shown and saved back through the manager; if the service was on the old
                    // playlist it gets the new one with start index 0.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToService();
                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that produced nothing falls back to rebuilding the playlist by expansion.
                expandPlaylist();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a loaded playlist but without saving, since expandPlaylist asked
                // the manager to save after expanding; the refresh progress is hidden whether or
                // not a playlist arrived.
                boolean isPlayingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio442326_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        default:
                            break;
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String text = null;
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
                {
                    String stringState = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                    intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringState);
                    // Playing shows pause and stops blinking; Paused shows play and blinks the
                    // time; Preparing shows the new title and resets the time; Stopped resets seek
                    // bar and time and blanks the title unless the placeholder is showing.
                    switch (state)
                    {
                        case Playing:
                        {
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                        }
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
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            String defaultTime = "0:00";
                            setCurrentTimeText(defaultTime);
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // After each state change the rows are redrawn and cache states resynced, so
                    // each row's state follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                }
                else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Moves the seek bar and time text; does nothing while onStop has cleared the
                    // seek bar field.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the placeholder; while stopped, a non-placeholder title
                    // becomes empty instead, matching the Stopped handling above.
                    if ((text == null) || (text.length() == 0))
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title text.
                    String error = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                    if (error != null)
                    {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
}
