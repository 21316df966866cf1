/*
 * Shows one fixed playlist of audio tracks with transport controls and leaves playback to a bound
 * AudioService and cache bookkeeping to a bound AudioCacheService. The playlist is either built at
 * once from string-array resources or loaded and expanded by Audio442220_PlaylistManager, which
 * hands the result back through a static holder and a local broadcast. onStart binds both services
 * and registers three local broadcast receivers, and onStop undoes all of that, so every
 * service-dependent path checks audioService and cacheService for null. Shuffle and repeat modes
 * persist in a named preferences file, and list scroll and player state go to the activity's own
 * preferences. Context-menu actions cover ringtones, sharing, track info dialogs and cache
 * downloads, and each one is routed by group id.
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
 * The activity is its own click handler for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. Most state lives in fields that are rebuilt in
 * onCreate and partly carried across recreation through the saved instance Bundle.
 */
public class Audio442220 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    int labelResId = -1;
    /**
     * The last text given to setTitleText, kept even when the title view is missing. It is saved
     * as "StatusText", and several paths compare it with R.string.no_track before deciding whether
     * to overwrite it.
     */
    private String currentTitleText;
    /**
     * Action code waiting on a permission or settings grant: 1 ringtone, 2 notification, 3 alarm.
     * -1 means nothing is pending. Every outcome of a request puts it back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position paired with pendingPermissionRequest, with -1 meaning none. It is read
     * after the user returns from the settings screen or the permission prompt.
     */
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType podcastPrefsMode = PlayerType.STREAM;
    /**
     * A single Toast created on first use, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * normalColor and accentColor start with the same preset value until applyToolbarTheme assigns
     * real ones.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Between those
     * points it can be non-null while unbound, so audioServiceBound is the flag that tracks
     * binding.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in onServiceConnected. CacheSyncTask reads it from its background
     * thread.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called and before onServiceConnected arrives, so onStart does not
     * issue a second bind while one is in flight. onStop clears it together with
     * audioServiceBound.
     */
    private boolean audioServiceBindRequested = false;
    /**
     * These four toggles gate the context-menu entries and the toolbar share action. They are all
     * true here and are never changed in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink, flipped on each tick of progressAnimator.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main looper. Dialog work that may be triggered
     * from fetch callbacks is funnelled through it.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launch intent extra "AutoPlayTrack", with -1 meaning none. It is
     * consumed once, by whichever of onServiceConnected or refreshList first finds both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only the newest sync task is held, and that is the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog and
     * onSaveInstanceState look up child views through it.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents. They are filled by setTrackInfo, saved in onSaveInstanceState
     * and restored in onCreate so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, or waiting to be fetched when dialog 3 is prepared. It is
     * saved as "GettingTrackInfo", and onCreate treats its presence as a fetch in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled by onDestroy and by cancelling the progress dialog,
     * and cleared when showTrackInfo runs.
     */
    TrackInfoTask metadataTask;
    /**
     * A uri that isNewTrackInfo refuses as new, so a live item with this uri shows empty metadata
     * instead of starting a fetch. It is saved under the key "LastBad7Html", and onCreate must
     * read it with that same key.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be visible. Both the OK button and cancelling the dialog
     * clear it, and onPrepareDialog fills the dialog only when it is true.
     */
    boolean showingTrackInfo;

    /**
     * Whether the playlist comes from the playlist manager (load or expand) rather than straight
     * from resources. It also decides whether onStop saves the list and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once a playlist and a bound service are both present. onCreate
     * resets it to false on every creation.
     */
    private boolean playFirstTrackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null before the menu exists and also when
     * refreshActionNeeded is false, which is why showRefreshAction and hideRefreshAction check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation should start but the menu item was not available yet.
     * onCreateOptionsMenu starts it later. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item at all. It is only true for expandable
     * playlists.
     */
    private boolean refreshActionNeeded;
    /**
     * The activity's own playlist. It can be replaced by the service's equal instance in
     * onServiceConnected, or by the manager's loaded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * View caches filled lazily by the setters. onStop drops seekBar and titleView so the next
     * lookup finds views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last non -1 toolbar background colour, also painted behind the music controls.
     */
    private int toolbarColor;

    private CacheBinding cacheServiceReceiver;

    /**
     * Connection for AudioService. The activity binds with it in onStart and, when unbound, in
     * playTrack. onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read through the binder's reference, so the null checks on
            // audioService below also cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // Controls are refreshed first so the seek bar, times and title match the service
            // before any playlist reconciliation.
            updatePlaybackControls();
            // Restarts the paused blink, which onStop stopped.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equal playlist, the activity takes the
                    // service's instance, so both sides share one current index and player state,
                    // and the adapter is pointed at it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives the activity's
                    // list instead.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over playFirstTrackPending. Both are cleared once a track is
                // started, so a later reconnection does not start it again. Neither runs while
                // playlist or service is null. As when the list is refreshed, the track starts only
                // on a stopped service, or one paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored modes once the service is
            // available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here. audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The same binder pattern as the audio connection, but without a null check before
            // cacheService is used.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // useCache runs before mergeCache, and only after both does a sync start, so the sync
            // reads cache state produced by both calls.
            cacheService.useCache("audio_cache.dat");
            cacheService.mergeCache("Audio442220_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last reference after a disconnect. Callers gate on it being
            // non-null, not on this flag.
            cacheServiceBound = false;
            cacheServiceReceiver = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer progressAnimator = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Visibility is applied first and then flipped, so successive ticks alternate
                // visible and invisible. stopBlinking restores VISIBLE when blinking
                // stops.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it writes the position to the seek bar and
     * the current-time label, then reposts itself only if the service is still playing. Pausing or
     * stopping ends the loop after at most one more tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 still reaches setProgress, where the SeekBar clamps it
                        // to its minimum, while the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "audio_event" from the lowercased activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Can be called from fetch callbacks. The task fields are cleared at once, and the dialog work
     * is posted to the main looper: close the progress dialog (id 3), fill the info fields, reset
     * the scroll to the top, mark the info as showing and open the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismissDialog, so the next showDialog(3) builds a
                    // fresh progress dialog.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata. Artist, album and year
     * are always emptied, so onPrepareDialog hides those sections for every item shown through
     * here.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // The empty metadata is recognised by reference comparison, not equals. Any other non-null
        // instance counts as real metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Radio One" and song title "Song A" give "Radio One", a
                // blank line, then "Song A".
                trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder shoutcastBuilder = new StringBuilder();
            // A nonzero status reads as online. The four lines that follow are listener counts and
            // bitrate, separated by the platform line separator.
            shoutcastBuilder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            shoutcastBuilder.append(sep);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            shoutcastBuilder.append(sep);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            shoutcastBuilder.append(sep);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            shoutcastBuilder.append(sep);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            shoutcast = shoutcastBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity playlist, the service playlist, the
     * icon and the stored preference, then shows an optional toast. A null or empty message shows
     * no toast, which is how the options-menu path stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The activity's list is reshuffled each time SHUFFLE is chosen, even if it was
                // already shuffled.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no activity playlist or
                // hasSameOrder reports false. A list whose order was already reshuffled above
                // is not shuffled a second time.
                boolean shouldShuffle = this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist);
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", which getShuffleMode reads back. commit writes
                // synchronously, so a read right after sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in accentColor, and SHUFFLE leaves the drawable as is and
     * tints it normalColor. The active mode therefore takes the stronger colour. A missing view
     * makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view == null) {
            return;
        }
        int newColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                newColor = this.accentColor;
                break;
            case SHUFFLE:
                newColor = this.normalColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service's repeat mode is set even when the activity has no playlist. The choice is then
     * mirrored to the playlist, the icon and the "REPEAT_MODE" preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with a normalColor SRC_IN filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int newColor;
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                newColor = this.accentColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                newColor = this.normalColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                newColor = this.normalColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Once the base class signals the delayed ad load, the ad is loaded into the content ad
     * layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability of the parent screen is delegated to the shared static checker with the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442220_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent screen class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Supplies the content view for the base class. The music controls inside it start as a
     * ViewStub that onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop do nothing until
     * the service is bound. Prev and next fall back to moving the activity's own cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands the activity's playlist to the service first. The
                        // start index sent is the playlist's current index, or 0 without a
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // When the service is playing this list it changes track itself. Otherwise
                    // only the activity playlist's cursor moves and the rows redraw, and no
                    // playback starts.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        // Marked MANUAL so the playlist can tell a user skip from an automatic
                        // advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // Toggles between the two shuffle modes based on the stored mode, not the
                // playlist's field.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // naming the new mode.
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
                default:
                    return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one requestWriteSettingsAction uses for the system write-settings
        // screen. If the grant now exists, the stored action resumes with its stored position. If
        // not, both pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    requestRingtoneAction(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, so refreshList can return
        // to the same row later.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        long maxAge;
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the three local receivers in onStart and onStop.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442220_activity_title);
        // The music controls are inflated from the stub before any button lookups, because the
        // buttons live in that layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root view.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsLayout = musicControlsStub.inflate();
            if (musicControlsLayout == null) {
                // Hides the stub when nothing was inflated, so no empty space remains.
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The button fields may already be set, so they are only looked up when null, and each
        // gets this activity as click listener.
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
        // The recycler view is assumed to exist. Later code calls getAdapter on it without a null
        // check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the label as not resolved yet; it is resolved once and reused for the app
        // name in share text.
        if (this.labelResId == -1) {
            this.labelResId = ColorUtils.getLabelResId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // Track info counts as "being fetched" when the saved flag was set or a pending item
            // was restored. This decides the maximum age passed to the playlist load below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitleText = savedInstanceState.getString("StatusText");
            if (currentTitleText != null) {
                // The saved title is reapplied at once, before the service connects and
                // updatePlaybackControls decides whether to keep it.
                setTitleText(currentTitleText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated activity does not take the launch intent's track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Pending play of the first track is cleared on every creation, so only autoPlayTrack can
        // start playback automatically.
        playFirstTrackPending = false;
        // The manager is already busy. No second load is started, and its broadcast will deliver
        // the list. Only a fresh creation recomputes the expandable flags, and a running expansion
        // shows the refresh animation.
        if (Audio442220_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The chained assignment gives refreshActionNeeded and playlistExpandable the same
                // result.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio442220_track_types, R.array.Audio442220_track_files);
            }
            if (Audio442220_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // The manager is idle. An expandable playlist is loaded from its saved JSON, and a
            // fixed one is built here from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442220_track_types, R.array.Audio442220_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // While track info is shown or being fetched, the load passes a maximum age of 0
                // instead of one day.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // The fixed playlist is built synchronously from four string-array resources with
                // the stored shuffle and repeat modes, then shown through refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio442220/playlist_867437_245788_442220";
                builder = builder.fromResources(this, R.array.Audio442220_track_files, R.array.Audio442220_track_titles, R.array.Audio442220_track_descriptions, R.array.Audio442220_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        // Hardware volume keys now control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        // "window" is the window service name. The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to resolve the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Takes a RingtoneManager type, not a context-menu action code. Any other value, 3 included,
     * throws IllegalArgumentException, so callers must convert action 3 to TYPE_ALARM before asking
     * for a label.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isVoiceCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, looks the item up through the adapter, then sends the service a
     * play command for that index. Nothing is sent without an adapter, an item or a service,
     * although the cursor has already moved by then.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView does two things: setTitleText looks the view up again, and
            // updatePlaybackControls, whose title check passes on a null titleView, writes the
            // now-playing text.
            titleView = null;
            // Binding with the same play intent while unbound lets onServiceConnected refresh the
            // controls. When already bound, they are refreshed here.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields directly from its background thread through this
        // reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Attaches or updates the adapter, resyncs cache states and restores the saved scroll row. It
     * then consumes a pending auto-play the same way onServiceConnected does. That work is skipped
     * while the playlist or service is missing, so whichever of the two arrives last starts the
     * track.
     */
    private void refreshList() {
        if (recyclerView != null) {
            PlaylistAdapter recyclerAdapter;
            boolean shouldNotify;

            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio442220));
            } else {
                recyclerAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.setPlaylist(this.playlist);
                }
            }
            startCacheSync();
            // "listIndex" lives in the activity's own preferences, written by
            // savePlaybackPosition, not in the named file getPrefs returns.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {

                // A track starts only when the service is stopped, or paused on a different list.
                // Example: the service is playing track 2 of this same list and autoPlayTrack is
                // 5, so nothing starts and autoPlayTrack still drops to -1.
                if (autoPlayTrack >= 0) {
                    shouldNotify = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !shouldNotify)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playFirstTrackPending) {
                    shouldNotify = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !shouldNotify)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so the method returns without touching
                    // playFirstTrackPending.
                    return;
                }
                playFirstTrackPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The list scroll position, player state and
     * current track go to getPreferences(Context.MODE_PRIVATE), the activity's own file. A key must
     * be read from the same store it is written to.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored "REPEAT_MODE" wins, with OFF as the default. The playlist's mode, then the
     * service's, are consulted only when the preferences object is null. valueOf throws on a
     * stored name that is not an enum constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, for "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, plus the player state and current track when there is a
     * playlist. Example: rows 3 to 9 fully visible stores 3. When no row is fully visible, -1 is
     * stored as 0.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 means resolve the text color from R.attr.toolbar_theme; if no toolbar theme is set,
     * normalColor keeps its previous value.
     * accentColor is the theme's secondary text color derived from normalColor, or normalColor
     * itself without a toolbar theme. Transport controls and time labels take normalColor; shuffle
     * and repeat start in accentColor.
     */
    private void applyToolbarTheme(int textColor) {
        int toolbarTheme;

        if (textColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.normalColor = textColor;
            }
        } else {
            this.normalColor = textColor;
        }
        this.accentColor = this.normalColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.normalColor);
        }

        // Views are looked up fresh here rather than through the cached fields, so colours apply
        // even before those fields are filled. Transport controls and time labels take
        // normalColor, and shuffle and repeat take accentColor.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.normalColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.normalColor);
        }

        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButtonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButtonView != null) {
            shuffleButtonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButtonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButtonView != null) {
            repeatButtonView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.normalColor);
        }
    }

    /**
     * From API 23 writing system settings needs a per-app grant from the user. Earlier versions
     * have no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as voice capable.
     */
    private boolean isVoiceCapable() {
        // "phone" is the telephony service. PHONE_TYPE_NONE means the device has no voice radio,
        // which hides the ringtone entry and blocks ringtone setting.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh animation now if the menu item exists, otherwise once the menu is created.
    private void showRefreshAction() {
        boolean startWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }
        this.refreshInProgress = startWhenReady;
    }

    private void resetProgress() {
        // The seek bar is looked up lazily because onStop clears it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and clears the pending flag, so a later menu creation does
     * not restart the animation.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Syncs the bar, times, title and play/pause buttons with the service. The seek bar is looked
     * up again on every call. While the service plays this list the bar is enabled and filled.
     * Otherwise everything resets to zero, the no-track text, no blink, and the rows redraw.
     */
    private void updatePlaybackControls() {
        int currentPosition;
        String timeString;
        int trackDuration;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached, no title exists yet,
                    // or the title is the no-track text. An error message or a blanked title set
                    // by a broadcast survives otherwise.
                    if (titleView == null || currentTitleText == null ||
                            currentTitleText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    trackDuration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00 rather than formatted.
                    if (trackDuration != -1) {
                        timeString = TimeFormatter.format(trackDuration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        // Starts the one-second poll. progressRunnable keeps itself going while
                        // the service plays.
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener on every call. Only user drags seek, and only while the service
                // plays this list. The label follows the thumb whenever a service exists.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the caller says playing and the service is playing this
        // activity's list. Any other combination shows play.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares by Playlist.isSameAs, not identity. False when either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A file name that is null or empty gives false without touching the file system.
        // Otherwise the check is whether the cache service's path for that name exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping its current track if it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This runs only when the service's list does not match the activity's list but
                // equals the new one. The track being played is carried over: first the service's
                // own index if it still points at its current item, then a lookup in the new list
                // by item, then by uri.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing an unrelated list, so it keeps that list and the
                        // new one is not handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service is on index 4 and its item is the current item, so
                    // index 4 becomes current in the new list, provided the new list has a valid
                    // index 4. Otherwise the new list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service has a list, so row states in the new
                // list match playback.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startBlinking() {
        if (progressAnimator != null) {
            progressAnimator.start();
        }
    }

    /**
     * Both icons are redrawn from the stored modes in one call.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.podcastPrefsMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            // The first bind uses a START action with player type 0. The cache service is bound in
            // the same block, so it is bound only when an audio bind is also being issued.
            Intent startIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts covered: state, now-playing text, position, track change and
            // error. They are local broadcasts, so only senders in this process reach the
            // receiver.
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager outcomes covered: loaded, not loaded, saved, expanded and error. Each one is
            // handled in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Gives the controls a consistent state before the service connects. Without a service
        // they show the reset state.
        updatePlaybackControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react on restart. A manager status of EXPANDED reruns the
        // expansion. SAVED loads the file with a maximum age of one day.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442220_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch so its callback cannot post to a finished activity. Binding and
        // receivers were already released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitleText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio442220_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(this.audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these cached views makes the next updatePlaybackControls and setTitleText look
        // them up again after a possible layout change.
        titleView = null;
        seekBar = null;
        // Stops the blink; onServiceConnected starts it again after the next onStart.
        stopBlinking();
        hideRefreshAction();
    }

    /**
     * The list goes through the manager's static holder before the service starts, because the
     * intent carries only the target file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.action.SAVE", null, this, Audio442220_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442220_playlist.json");
        Audio442220_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        ProgressDialog progress;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag, so a recreated activity does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog, so the next request builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                CharSequence text;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to a fixed "no title" string rather
                    // than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out. Scrolling
                            // earlier could be limited by the previous content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live items fetch stream metadata. Other items read file info either from the
                // bundled assets or from their uri.
                if (item.type.isLive()) {
                    // A uri equal to lastBadHtml is not fetched again. The dialog opens with empty
                    // metadata, which leaves the stream section hidden.
                    if (!isNewTrackInfo(item.uri)) {
                        showTrackInfo(item, TrackMetadata.empty());
                    } else {
                        pendingTrackItem = item;
                        MetadataFetchTask.DownloadListener metadataListener = new Audio442220$16(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio442220$17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch clears the task state instead of leaving the
                            // progress dialog waiting.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio442220$18(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Audio442220$19(this));
            }
        }
    }

    private boolean isNewTrackInfo(String link) {
        // A null link counts as not new.
        return link != null && !link.equals(lastBadHtml);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the toolbar colour and controls background unchanged. The text
        // colour is always passed on, and -1 there means resolve it from the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    private void expandPlaylist() {
        // Starts a manager expansion from the four resource arrays and asks it to save the result
        // to the playlist JSON. The configured playlist shell goes through the static holder. The
        // refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442220_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio442220/playlist_867437_245788_442220";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio442220_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442220_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442220_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442220_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442220_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442220_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void startPlaylistLoad(long maxAge) {
        // The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver answers the
        // second by expanding the playlist.
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.action.LOAD", null, this, Audio442220_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442220_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent shareIntent;
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // Scrolls only when the service plays this list and is not stopped. Otherwise it
                // shows a "no current track" toast.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, plus the item's uri when it
                // is a web uri. Without a prepared service it uses the playlist's current item. If
                // still empty, it names the app's label.
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    AudioItem audioUrlItem;
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    audioUrlItem = audioService.getCurrentItem();
                    if (audioUrlItem != null && audioUrlItem.hasWebUri()) {
                        // Example: now-playing text "Song A" with a web uri gives the listening-to
                        // sentence for "Song A", a space, then the uri.
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + audioUrlItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // The shuffle items leave handled false, so after the change they are also passed
                // to super.
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items do nothing without a playlist and then fall through to super as
                // unhandled.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Saves the scroll row first, so refreshList returns to it when the expanded list
                // arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        // The item id carries the playlist position, not a resource id; onCreateContextMenu
        // adds each entry with the position as item id and the action as group id. Items with id
        // -1 go straight to super.
        final int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Setting a sound needs the write-settings grant first. Without it the user is
                // asked to open the settings screen, and onActivityResult resumes the action from
                // the stored pending values.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(1, position);
                            return true;
                        } else {
                            requestWriteSettingsAction(1, position);
                            return true;
                        }
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(2, position);
                            return true;
                        } else {
                            requestWriteSettingsAction(2, position);
                            return true;
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneAction(3, position);
                            return true;
                        } else {
                            requestWriteSettingsAction(3, position);
                            return true;
                        }
                    }
                    return true;
                case 4:
                    if (contextShareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String shareText = getListeningText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for the item
                // stored here.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLive();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download, then play. A PendingIntent for the service's PLAY action carries the
                // index, playlist id, manager prefix, optional title and a nested PendingIntent
                // that reloads the playlist file. Each IdGenerator.next request code keeps a
                // PendingIntent from replacing an earlier one built with the same intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            int playRequestCode = IdGenerator.next();
                            Playlist activePlaylist = playlist;
                            String title = item.title;
                            Intent playServiceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                            playServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                            playServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                            if (activePlaylist != null) {
                                playServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", activePlaylist.id);
                            }
                            playServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442220_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio442220_PlaylistManager.createLoadIntent(this, "Audio442220_playlist.json");
                            playServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, playServiceIntent, 0);
                            if (playIntent != null) {
                                // With the cache service bound the download is requested directly.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                                // intent starts the cache service.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Queues a download without auto-play. Live or non-cacheable items are ignored.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri);
                                return true;
                            } else {
                                intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", item.uri);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs a bound cache service. Unlike the download and delete
                    // actions, there is no intent fallback.
                    if (!(playlist == null || cacheService == null)) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pauses only when the position is the current track of the list the service
                    // is playing. Any other row is ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;
                case 18:
                    // Rewinds a row: the current track is sought to 0, and the cache service's
                    // stored int for the row's uri is set to 0. Rows redraw only if something was
                    // changed.
                    if (audioService == null || playlist == null) {
                        return true;
                    }
                    boolean notifyAdapter = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setIntValue(playlist.getUri(position), 0);
                        }
                        notifyAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setIntValue(playlist.getUri(position), 0);
                        notifyAdapter = true;
                    }
                    if (notifyAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    return true;
                case 19:
                    // Deletes the item's cached file, through the bound service or a DELETE intent
                    // when unbound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(item.uri);
                                return true;
                            } else {
                                intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", item.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;
        // Request codes 1 to 3 are the action codes sent to requestPermissions and are mapped here
        // to RingtoneManager types. The pending values are cleared after every request code,
        // including ones passed to super.
        switch (requestCode) {
            case 1:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the "listening to" sentence. A missing title uses the bare uri. Otherwise the title
     * is followed by whichever of album, artist and year exist, in parentheses and
     * comma-separated. Example: title "Song" and artist "Band" alone give "Song (Band)". A web uri
     * is appended after a space.
     */
    private String getListeningText(AudioItem item) {
        String track = "";
        if (item != null) {
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    track = item.uri;
                }
            } else {
                String albumTag = item.album;
                String artistTag = item.artist;
                String yearTag = item.year;
                boolean hasAlbum = albumTag != null && albumTag.length() > 0;
                boolean hasArtist = artistTag != null && artistTag.length() > 0;
                boolean hasYear = yearTag != null && yearTag.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    track = item.title + " (";
                    if (hasAlbum) {
                        track = track + albumTag;
                        if (hasArtist) {
                            track = track + ", " + artistTag;
                        }
                        if (hasYear) {
                            track = track + ", " + yearTag;
                        }
                    } else if (hasArtist) {
                        track = track + artistTag;
                        if (hasYear) {
                            track = track + ", " + yearTag;
                        }
                    } else if (hasYear) {
                        track = track + yearTag;
                    }
                    track = track + ")";
                } else {
                    track = item.title;
                }
                if (item.hasWebUri()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    private void setRingtoneFromItem(int position, int type) {
        // Requires mounted external storage. Live streams and ringtones on devices without a phone
        // radio are refused with a toast. Otherwise the item, folder and RingtoneManager type go
        // to SetRingtoneService, which reports back through local broadcasts.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            String toastMsg;
            if (this.playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        toastMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    } else if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    toastMsg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                toastMsg = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the action and position, then makes sure storage permission exists. The request code
     * equals the action, so onRequestPermissionsResult maps it back. When permission is already
     * granted, the action runs at once and the pending values are cleared.
     */
    private void requestRingtoneAction(int action, int position) {
        pendingPermissionRequest = action;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation first, so the request follows only if the user
            // presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. The
                            // request code comes from pendingPermissionRequest, which still holds
                            // the action here.
                            case -1:
                                ActivityCompat.requestPermissions(Audio442220.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                return;
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
            return;
        }
        switch (action) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    private void requestWriteSettingsAction(int action, int position) {
        pendingPermissionRequest = action;
        pendingTrackPosition = position;
        // OK opens the system write-settings screen for this package with request code 50. Any
        // other button, or cancelling, drops the pending action.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        // Dismissing the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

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

    void stopBlinking() {
        // Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
        // forces the label visible, whatever phase the blink was in.
        if (progressAnimator != null && currentTimeView != null) {
            progressAnimator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTitleText(String text) {
        // The text is stored even when no view is found, so it is saved in instance state and
        // compared later.
        currentTitleText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's list, apply the stored modes, reconcile the
         * service and rebuild the rows. Only LOADED saves the list back and refreshes the
         * controls. NOT_LOADED starts an expansion. ERROR with ERROR_EXPANDING stops the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is left alone when absent,
                // or when it holds a list different from the activity's old one. For example, a
                // service playing another screen's list keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio442220_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        // Reached only when updateService stayed true, which requires a non-null
                        // audioService.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio442220_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws on a status name that is not an enum constant. A missing
                    // status does nothing.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            // Every broadcast is ignored while the service is not playing a list equal to this
            // activity's, so another screen's playback does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // The pause button appears while preparing, so a second tap on play is not
                    // offered during buffering.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title to empty, unless it already shows the no-track
                        // text.
                        if (currentTitleText != null && !currentTitleText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackControls();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // After any state change the rows redraw and cache states are resynced, so row
                // icons follow the player.
                startCacheSync();
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar and label to 0.
                    int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                String titleText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While stopped, new text blanks the title
                // unless it currently shows no-track.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && currentTitleText != null && !currentTitleText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTitleText(titleText);
            } else if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(broadcastAction)
                    && "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(broadcastAction)) {
                // An error message replaces the title until the next title update. A missing
                // message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute. All reads of playlist, services and views go
         * through it.
         */
        Audio442220 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activePlaylist = activity.playlist;
            boolean changed = false;
            if (activePlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against an empty item
                    // instead of its current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A row flagged as cached loses the flag when caching is off
                                    // or its file no longer exists.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are queued again with the cache service while
                                // auto-download is on, except live or non-cacheable items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other player state the row is
                            // left as it is.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service not bound: only the cached flag and DOWNLOADED state are reconciled.
                    // Player-driven states stay as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // A boxed result is returned because the task is declared with raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the main thread. The rows redraw only when the task was not cancelled,
            // something changed and the list still exists.
            Boolean bool = (Boolean) obj;
            if (!isCancelled() && bool && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
