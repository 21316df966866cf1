/*
 * Runs a single audio playlist screen: it gets the track list, shows it in a RecyclerView, sends
 * start-service intents to the bound AudioService, and redraws its controls from the service's
 * local broadcasts. The list is either built at once from resource arrays or obtained from
 * Audio442325_PlaylistManager, whose load, expand and error outcomes come back to
 * PlaylistManagerReceiver. A loaded or expanded list is reconciled with the list the service
 * already holds before it is shown. A second bound service, AudioCacheService, keeps per-track
 * cache state; CacheSyncTask reconciles that state in the background, and context-menu actions
 * change it. Ringtone actions go through a write-settings screen and a storage permission prompt,
 * with the pending request kept in fields between callbacks, while binding and receiver
 * registration happen in onStart() and are undone in onStop().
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

import com.jalvomex.nadadering.mobilelegends.AudioService.PlaybackState;
import com.jalvomex.nadadering.mobilelegends.Playlist.AdvanceReason;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistExpander;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistSource;
import com.jalvomex.nadadering.mobilelegends.Playlist.RepeatMode;
import com.jalvomex.nadadering.mobilelegends.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * This screen shows one playlist built from resource arrays and plays it through the bound
 * AudioService. It learns about state changes through local broadcasts. The screen and the service
 * each hold a playlist object, and isSameAs() decides when they are the same list.
 */
public class Audio442325 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the two managed dialogs. showDialog() with one of these leads to onCreateDialog()
     * and then onPrepareDialog(), which switch on the same values. DIALOG_GETTING_TRACK_INFO is
     * the progress dialog whose preparation starts a metadata fetch, and DIALOG_TRACK_INFO shows
     * the result built from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created and wired in onCreate(). Several methods call recyclerView.getAdapter() without a
     * null check, so they rely on onCreate() having found R.id.recycler in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the label id is not resolved yet; onCreate() then resolves it.
     */
    int labelResId = -1;

    /**
     * Taken from the player binder in onServiceConnected(). It stays null until the first
     * connection, and onDestroy() clears it. Nearly every playback action checks it first, and
     * either does nothing or falls back to the local playlist while it is null.
     */
    private AudioService audioService;

    /**
     * True from onServiceConnected() until onServiceDisconnected() or the unbind in onStop().
     * playTrack() binds again while it is false, and onStop() unbinds only while it is true.
     */
    private boolean serviceBound = false;
    // Set while a bind to the audio service is pending or active.
    private boolean bindingService = false;

    /**
     * Set when the cache service connects. While it is set, cache actions call it directly;
     * otherwise they start AudioCacheService with an intent. CacheSyncTask changes nothing and
     * returns false while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Each receiver is created and registered with localBroadcastManager in onStart() only while
     * its field is null. onStop() unregisters it and nulls the field, so a stop and start pair
     * never registers the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds only the most recently started CacheSyncTask, which onStop() cancels; startCacheSync()
     * replaces it on every call.
     */
    private CacheSyncTask metadataTask;

    /**
     * Track index requested through the AutoPlayTrack extra on a fresh start, with -1 meaning
     * none. It is consumed by whichever of onServiceConnected() and refreshAdapter() first runs
     * with both a playlist and a bound service, because each path needs both before playTrack()
     * can send anything.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, those same two paths start the list from index 0, and
     * each clears the flag once it has acted.
     */
    private boolean pendingAutoPlay;

    // Track info dialog state.
    private View trackInfoView;
    /**
     * Snapshot of the track info dialog. onSaveInstanceState() writes each of these fields to the
     * bundle and onCreate() reads them back, so a recreated activity can rebuild the dialog text
     * in onPrepareDialog() without fetching again. showingTrackInfo is set when the dialog is
     * shown and cleared by its OK button or by a cancel.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status block built in showTrackInfo(). It is empty when there is no
     * metadata, and an empty block hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState() reads it from the
     * view, and onPrepareDialog() applies it again after layout.
     */
    int trackInfoScrollY;
    /**
     * The item whose track info is being fetched. It is set by the context-menu choice and stays
     * set until showTrackInfo() or a failure clears it. onSaveInstanceState() stores it, so a
     * recreated activity treats the fetch as still pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared with an item's uri by isNewBadHtml(). A live item whose uri equals this value skips
     * the network fetch and is shown with empty metadata. Being volatile, a write on one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The running fetch task. It is kept so that the progress dialog's cancel listener and
     * onDestroy() can cancel it, and showTrackInfo() sets it back to null.
     */
    TrackInfoTask currentTask;

    // Set to true when onRetainCustomNonConfigurationInstance() is called.
    private boolean retainedInstance;

    /**
     * Request codes passed to ActivityCompat.requestPermissions() and matched in
     * onRequestPermissionsResult(). They also tell requestStoragePermission() which
     * RingtoneManager type to set. Their values 1 to 3 line up with context-menu groups 1 to 3,
     * although onContextItemSelected() names each constant explicitly.
     */
    private static final int SET_RINGTONE_PERMISSION_RESID = 1;
    private static final int SET_NOTIFICATION_PERMISSION_RESID = 2;
    private static final int SET_ALARM_PERMISSION_RESID = 3;

    /**
     * The pending permission request, with -1 meaning none. It and pendingRingtoneType are written
     * before any dialog or prompt appears. The dialog listeners, onActivityResult() and
     * onRequestPermissionsResult() read them back, and reset both to -1 once the request is
     * finished or refused.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist position of the track the sound is for, not a RingtoneManager type;
     * setRingtone() receives it as its position argument.
     */
    private int pendingRingtoneType = -1;

    /**
     * The list this screen shows. onServiceConnected() may replace it with the service's own
     * instance, and PlaylistManagerReceiver may replace it with a delivered list; the adapter is
     * pointed at the new object each time.
     */
    private Playlist playlist;

    /**
     * These flags gate both the context-menu entries added in onCreateContextMenu() and their
     * handling in onContextItemSelected(); the ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    /**
     * The refresh menu item used to show progress. It is null until onCreateOptionsMenu() keeps
     * the refresh item, and it is null again whenever needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable() delegates to it with the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private boolean shareOptionEnabled = true;

    /**
     * Read again from PodcastPreferences in every onStart().
     */
    private PlayerType streamType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private TextView trackTitleView;

    /**
     * One Toast reused by showToast(), so a new message replaces the text of the current toast
     * instead of queueing another one.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Tint for the playback controls, the time labels and the active mode indicators.
     * applyToolbarColors() replaces the initial value when it has a swatch color or a toolbar
     * theme to read from, and secondaryColor is derived from it for inactive indicators.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The last text passed to setTrackTitle(). The receiver and updatePlaybackUi() compare it with
     * the no_track string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * The visibility the blinker applies on its next run. It flips after each run, so successive
     * runs alternate the current time between visible and invisible.
     */
    private boolean blinkVisible = false;

    // Blinks the current time view while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // setCurrentTime() looks the view up lazily, so runs before that first lookup do
            // nothing and leave blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created together with the activity on the main thread. Runnables posted to it therefore run
     * on the UI thread, whatever thread posts them.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Builds the share text for one item and passes it as the argument of the listening_to string.
     * The argument is the title with artist, album and year in parentheses, skipping absent parts
     * and their commas, then a space and the uri for web items. For title Song, no artist, album A
     * and year 1999, the argument is Song (A, 1999). With no title the bare uri is used, and a
     * null item or one with neither title nor uri gives an empty argument.
     */
    private String buildTrackText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one part is present, and each comma is
                // written only between two present parts.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", ";
                            title += album;
                            if (haveYear) {
                                title += ", ";
                                title += year;
                            }
                        }
                        else if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", ";
                                title += year;
                            }
                        }
                        else if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so the length test always passes and a
                // space always separates it from the uri.
                if (item.hasWebUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                s = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }

        int msgCode = R.string.listening_to;
        return getString(msgCode, s);
    }

    // Sets the ringtone after requesting permission, if necessary,
    // to write to external storage.
    private void requestStoragePermission(int requestType, final int position) {
        // The request is stored in fields first, because the rationale dialog's listener and the
        // later permission callback run after this method returns and need both the request type
        // and the track position.
        permissionRequestCode = requestType;
        pendingRingtoneType = position;

        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If WRITE_EXTERNAL_STORAGE is already granted, the else branch sets the sound at once.
        // Otherwise the outcome arrives later, through the dialog or through
        // onRequestPermissionsResult().
        if(hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // Explain first if the user denied the request before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                // One listener serves both buttons, so it switches on which. OK goes on to the
                // system prompt using the stored request code, while Cancel or any other button
                // drops the pending request.
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio442325.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };

                // Dismissing the dialog with Back or by touching outside it ends the request in
                // the same way as Cancel.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };

                showConfirmDialog(msg, clickListener, cancelListener);
            }
            else {
                // The result arrives in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // Maps the permission request code to a RingtoneManager type. An unknown code sets
            // nothing, but the fields are still cleared below.
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;

            switch (requestType) {
                case SET_RINGTONE_PERMISSION_RESID:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(position, ringtoneType);
                    break;

                case SET_NOTIFICATION_PERMISSION_RESID:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(position, ringtoneType);
                    break;

                case SET_ALARM_PERMISSION_RESID:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(position, ringtoneType);
                    break;

                default:
                    break;
            }

            // No callback follows on the granted path, so the pending request is cleared here
            // instead of in onRequestPermissionsResult().
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks Audio442325_PlaylistManager to load the list saved in Audio442325_playlist.json,
     * accepting a saved copy no older than maxAgeMillis. PlaylistManagerReceiver handles the
     * outcome: PLAYLIST_LOADED installs the list, and PLAYLIST_NOT_LOADED falls back to expanding
     * it from the resource arrays.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.action.LOAD",
                null, Audio442325.this, Audio442325_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442325_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the fetched metadata, or TrackMetadata.empty() when there is none, fills the track
     * info fields and swaps the progress dialog for the info dialog. The pending fetch state is
     * cleared straight away, so a save made after this no longer records the fetch as running.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted to handler so that it runs on the UI thread whatever
            // thread calls this method. removeDialog() runs before showDialog(), so the progress
            // dialog is gone when the info dialog appears.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String s = "";
                    // Null and the shared empty instance both give just the item's title and an
                    // empty status block. Otherwise the stream's song title is added after a blank
                    // line, and the status block gets one line each for online state, current and
                    // unique listeners, peak listeners, maximum listeners and bitrate.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String brk = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle += brk + brk + metadata.getSongTitle();
                        // Any non-zero status counts as online.
                        s = getString((metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        s += brk;
                        s += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        s += brk;
                        s += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        s += brk;
                        s += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        s += brk;
                        s += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription =  item.description;
                    trackInfoScrollY = 0;

                    // Artist, album and year were blanked above, so the info dialog shows only the
                    // title, the stream status and the item's description. onPrepareDialog() reads
                    // these fields when showDialog() runs.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, then updates the indicator,
     * stores the mode under PLAYLIST_MODE for getShuffleMode(), and shows msg when it is
     * non-empty. Switching to SEQUENTIAL only changes the field; nothing is reordered here.
     */
    private void setShuffleMode(ShuffleMode playlistMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        // The service's list is shuffled separately only when it lacks the local list's order, so
        // a service list that already matches the freshly shuffled local order is not shuffled a
        // second time.
        if (p != null) {
            p.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE &&
                    (playlist == null || !p.hasSameOrder(playlist))) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL and any other unlisted mode show the plain shuffle icon in secondaryColor.
     * SHUFFLE keeps the current drawable and only tints it with accentColor.
     */
    private void updateShuffleIndicator(ShuffleMode playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF, and any mode not listed, use the repeat icon in secondaryColor. ONE_TRACK switches to
     * the repeat-one icon and ALL_TRACKS to the repeat icon, both ending tinted with accentColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Sets the mode on the service and then on the local list, so both agree even when they hold
	 * different list objects. It then updates the indicator and stores the mode under REPEAT_MODE
	 * for getRepeatMode(). A null or empty toastMsg, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {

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
     * Both buttons report to clickListener, which tells them apart by its which argument;
     * cancelListener covers Back and touches outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).
                        setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause. The flag is combined with isServicePlaying(), so play
     * is shown while the service holds another list or none, even if that other list is playing.
     * Both buttons are looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        isPlaying = isPlaying && isServicePlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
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
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for any non-null uri other than lastBadHtml. onPrepareDialog() uses the result
     * to decide whether a live item gets a network metadata fetch.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null || html.equals(lastBadHtml))
            return false;
        return true;
    }

    /**
     * True only when the cache service is bound and a file exists at the path it maps the uri to;
     * without the service, no item counts as cached on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Ringtone actions need permission to change system settings, which on this path is granted on
     * a system settings screen rather than through a prompt. The request type and position are
     * stored first. onActivityResult() with request code 50 then checks canWriteSettings() and
     * continues with requestStoragePermission().
     */
    private void requestWriteSettingsPermission(int requestType, final int position) {
        permissionRequestCode = requestType;
        pendingRingtoneType = position;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings screen for this package; request code
                                // 50 ties the return to its case in onActivityResult().
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.jalvomex.nadadering.mobilelegends");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

        showConfirmDialog(msg, clickListener, cancelListener);
    }

    // Hands the service's playlist state over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no list, the new
        // one is handed over directly, without copying an index or a state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers have already stored newPlaylist in the playlist field, so this
                // tests the service's list against the new list itself. When it matches, the index
                // work is skipped and only the player state and the list are handed over.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that fails both matches() and isSameAs() against the new list
                    // is left in place, and the method returns without replacing it.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carries over the position. The service's own index is used when its item
                    // there is the one the service reports as current. Otherwise the current item
                    // is looked up in the new list, first as an item and then by uri, so that a
                    // reloaded list with different item objects still finds the track; if neither
                    // lookup finds it, the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that is not valid in the new list leaves that list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so that the new list reports the same playing, paused or
                // stopped state the service is in.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset to 0 on every hand-over, as in playTrack() and onClick().
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Resolves accentColor and secondaryColor, then tints the controls. A swatch of -1 means none:
     * the toolbar theme's text color becomes the accent, and without a toolbar theme attribute the
     * accent keeps its previous value. secondaryColor starts equal to the accent and, when the
     * theme is available, is derived from it by ThemeUtils.getSecondaryTextColor().
     */
    private void applyToolbarColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = toolbarSwatchColor;
            }
        } else {
            accentColor = toolbarSwatchColor;
        }
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView imageView;
        TextView textView;

        // Play, pause, prev and next, the title and both time labels take the accent. The shuffle
        // and repeat indicators take the secondary color here, and updateModeIndicators() later
        // tints whichever mode is active with the accent.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Checks everything before handing work to SetRingtoneService. External storage must be
     * mounted, a list must exist, the position must be valid and the item must not be a live
     * stream. A phone ringtone, unlike a notification or alarm sound, also needs telephony. Each
     * failure shows a long toast naming the problem, and the service is not started.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (!audioItem.type.isLive()) {
                    // A device reporting phone type NONE cannot ring, so only TYPE_RINGTONE is
                    // refused there.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone is set in a background service.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
                else {
                    String msg = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks position as current in the local list, then asks the service to play it. The item
     * comes from the adapter rather than from the list. If either the item or the service is null,
     * nothing is sent, although the local index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            // The service receives this screen's list before the play intent, so TRACK_INDEX
            // refers to a position in this list rather than in whatever list the service held.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi() rewrite the title from the
            // service's now-playing text once the track is prepared.
            trackTitleView = null;

            // With no bind active, the play intent also serves as the bind intent, and the UI
            // catches up in onServiceConnected(); when already bound, the UI is refreshed straight
            // away.
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns audio_event: the lower-cased type name with an _event suffix.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the localised name of a RingtoneManager type for toast messages. Only the three
     * types this class sets are accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResid = -1;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameResid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResid);
    }

    /**
     * Reads both modes from preferences rather than from the playlist, so the indicators follow
     * the last saved choice.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The binder carries a reference to the service, which is read through serviceReference.get() and may
     * be null.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, so the player service must bind with that type.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // If the service is paused on this list, the time blink starts again; onStop() stopped
            // it through showProgressBlink().
            if (audioService != null) {
                if (isServicePlaying() && audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Prefer the playlist the service already holds if it is the same list.
                Playlist p = audioService.getPlaylist();
                // There are three outcomes. A non-empty service list that isSameAs this one
                // replaces the local object, so both sides share one instance and the adapter is
                // repointed. A null or empty service list is replaced by this screen's list. Any
                // other non-empty list stays in the service, and this screen keeps showing its own
                // list.
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // The auto-play index from the launch intent is honoured only when the service is
                // stopped, or paused on a different list. It is cleared either way, so it fires at
                // most once.
                if (autoPlayTrack >= 0) {
                    // As in the list refresh, auto-play never interrupts this list's playback.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    // This fallback start at index 0 does not check the service state first.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the service reference is kept until onDestroy().
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache service is pointed at audio_cache.dat, and Audio442325_cache.dat is merged
            // into it, before the first CacheSyncTask runs, so that first sync sees the merged
            // entries.
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheServiceBound = true;

            cacheService.useCache("audio_cache.dat");
            cacheService.mergeCache("Audio442325_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing the flag keeps onStop() from unbinding a connection that is already gone;
            // cacheService itself stays set.
            cacheServiceBound = false;
            serviceHolder = null;
        }
    };

    private CacheBinding serviceHolder;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's state, seek position, now-playing text and error broadcasts. It is
     * registered with localBroadcastManager in onStart(), so it receives only broadcasts sent
     * through LocalBroadcastManager within this process.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            // Every broadcast is ignored while the service holds another list or none, so playback
            // of other content never changes this screen's controls or title.
            if (isServicePlaying() == false) {
                return;
            }

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String s = i.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                i.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                // valueOf() throws for a missing or unknown STATE extra, so the state must be one
                // of the PlaybackState names.
                PlaybackState state = PlaybackState.valueOf(s);

                switch (state) {
                    // Preparing shows the pause button, a steady zero time and the now-playing
                    // text while the track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        showProgressBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the seek bar and the time, shows play and stops the blink.
                    // The title is blanked unless it already reads no_track, in which case that
                    // message stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        showProgressBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Paused shows play and starts the blink, while the seek bar and the time keep
                    // the paused position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Playing redraws everything from the service, which also posts the
                    // once-a-second progressUpdater again.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showProgressBlink();
                        break;

                    default:
                        break;
                }

                // After every state change the rows are redrawn and the cache sync runs again, so
                // the cache states that CacheSyncTask sets from the service's state follow the
                // change.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }

            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is in milliseconds, the same unit as the seek bar's maximum taken
                // from getDuration(). Without a seek bar the whole broadcast is dropped, including
                // the time label.
                if (seekBar != null)
                {
                    int position = i.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = i.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is replaced by an empty title when
                // the service is stopped and the current title is anything other than no_track,
                // matching the blank title the Stopped case leaves.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }

            else if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                // The combined test comes down to the action being ERROR, so TRACK_CHANGED,
                // although registered, falls through with no effect. An error with no message
                // leaves the title unchanged.
                String msg = i.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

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
     * Handles Audio442325_PlaylistManager's broadcasts. A loaded or expanded list replaces the
     * shown one and is reconciled with the service, a failed load starts an expansion from
     * resources, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // This is decided before the field is replaced. The service is given the new list
                // only when it exists and holds either no list or one that isSameAs the list shown
                // so far, so a service playing other content keeps it. Whenever the flag stays
                // true, audioService is non-null, which the later setPlaylist() call depends on.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes come from preferences rather than from the loaded file, so the user's
                // last choice overrides whatever the saved list recorded.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio442325_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: syncServicePlaylist() copies the service's index and
                    // state into the new list before refreshAdapter() draws it and before
                    // savePlaylist() hands it to the manager's SAVE action.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // Starts the blink again when the service is paused on this list, since
                    // updatePlaybackUi() does not start it.
                    if (audioService != null && isServicePlaying()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to building the list from the resource arrays through
                // the EXPAND action.
                loadExpandedPlaylist();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio442325_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded case, savePlaylist() is not called, because
                // loadExpandedPlaylist() asked the manager to save after expanding. Refresh
                // progress is hidden even when no list arrived.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // The combined test comes down to the action being ERROR; PLAYLIST_SAVED gets no
            // handling. Only ERROR_EXPANDING acts, hiding the refresh progress that
            // loadExpandedPlaylist() showed, and an unknown STATUS name makes valueOf() throw.
            if (!"com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the manager's EXPAND action. First, a
     * builder carrying path, source, modes and owner class is built without fromResources(),
     * unlike onCreate()'s direct path, and registered as the manager's current playlist. The
     * intent then carries the four array ids and the file name, and SAVE_AFTER_EXPANDING asks for
     * the result to be saved. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio442325_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);

        builder.path = "Audio442325/playlist_867437_245788_442325";

        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio442325_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442325_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442325_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442325_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442325_track_types);

        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442325_playlist.json");

        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // The task reads everything through its activity field, so that field is set before
        // execute().
        metadataTask = new CacheSyncTask();
        metadataTask.activity = this;
        metadataTask.execute();
    }

    /**
     * Points the list view at the current playlist, creating the adapter on first use with this
     * activity as click and context-menu listener. It then starts a cache sync, restores the saved
     * scroll position and settles any pending auto-play. Without a RecyclerView nothing happens.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio442325));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        startCacheSync();

        // Restore the saved scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaybackState(), or 0 when
            // nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A requested index follows the same rule as in onServiceConnected(): it plays only when
        // the service is stopped or paused on another list, and it is cleared either way. Unlike
        // in onServiceConnected(), the start at index 0 also waits for such a state. With neither
        // request, the method returns without clearing anything.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file for the repeat and shuffle modes. The scroll position and player
     * state go to the activity's own getPreferences() file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing is stored, and valueOf() throws for an
     * unrecognised stored name. The fallbacks to the playlist, then the service, then OFF apply
     * only when getPrefs() returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode(), with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, or 0 when no row is fully visible, for
     * refreshAdapter() to restore. It also stores the list's player state and current index.
     * Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        int firstVisiblePosition = 0;
        if (layoutManager != null) {
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True whenever the bound service holds a list that isSameAs this screen's list, whether that
     * list is playing, paused or stopped. False before the service connects or before the list has
     * loaded.
     */
    private boolean isServicePlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no Settings.System.canWrite() check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }


    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as
     * telephony being present.
     */
    private boolean hasTelephony() {
        boolean tel = true;
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                tel = false;
        }
        return tel;
    }

    // Set when refresh progress is requested before the refresh menu item exists.
    private boolean progressPending;

    /**
     * Decides whether onCreateOptionsMenu() keeps the refresh item. It is set for expandable lists
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The result of Playlist.isExpandable() for the track arrays. When true, the list comes from
     * the manager's load or expand actions, is saved in onStop() and is refreshed in onRestart();
     * otherwise onCreate() builds it directly.
     */
    private boolean playlistExpandable;

    /**
     * The menu may not exist yet when a load starts in onCreate(), so the request is stored in
     * progressPending and replayed by onCreateOptionsMenu().
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Also clears any stored request, so a progress request made before the menu existed is
     * dropped if the work ends first.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The SAVE intent carries only the file name; the list itself is passed by making it the
     * manager's current playlist just before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.action.SAVE",
                null, this, Audio442325_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442325_playlist.json");
        Audio442325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442325_activity_title);
    }

    /**
     * Redraws the seek bar, times, title and play/pause state from the service, returning at once
     * if there is no seek bar. While the service is absent or holds another list, everything shows
     * the idle no_track state. Otherwise the bar is enabled, and once the track is prepared its
     * range, position and times come from the service.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call, because onStop() nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService == null || isServicePlaying() == false) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showProgressBlink();

            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            int millis;

            seekBar.setEnabled(true);
            if (audioService.isPrepared() == true) {
                int ms = audioService.getDuration();
                seekBar.setMax(ms);
                // The title is replaced only when the title view has not been cached yet
                // (playTrack() and onStop() clear it), no title was set, or the title reads
                // no_track. Other text, such as an error message, stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                millis = audioService.getCurrentPosition();
                if (millis != -1) {
                    seekBar.setProgress(millis);
                    setCurrentTime(TimeFormatter.format(millis));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                ms = audioService.getDuration();
                if (ms != -1) {
                    setTotalTime(TimeFormatter.format(ms));
                } else {
                    setTotalTime("0:00");
                }
                // Posts the once-a-second progressUpdater while playing; it keeps rescheduling
                // itself until playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Each call installs a new listener in place of the old one. Only a user drag seeks,
            // and only while the service holds this list; the time label follows the thumb either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

            });

            // The final play/pause choice follows the service's own isPlaying(), which
            // updatePlayPauseButtons() again combines with isServicePlaying().
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this list to the service and plays its
     * current index. Prev and next go to the service only while it holds this list; otherwise they
     * only move the local current index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a list, the play request names track 0.
                    int trackIndex = 0;
                    int playerType = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", playerType);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isServicePlaying()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isServicePlaying()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes. The repeat button cycles from
                // OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, msg);
                }
                else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, msg);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                String toastMsg = "";
                switch (getRepeatMode()) {
                    case OFF:
                        toastMsg = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, toastMsg);
                        break;

                    case ONE_TRACK:
                        toastMsg = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, toastMsg);
                        break;

                    case ALL_TRACKS:
                        toastMsg = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, toastMsg);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every context menu item carries the playlist position as its item id, and the group id
        // picks the action. Group 6 is track info, groups 1 to 4 are the entries added in
        // onCreateContextMenu(), and 11 to 19 are handled below.
        int id = item.getItemId();
        // An item id of -1 is not a position, so it goes to the base class. For any known group, a
        // case that breaks out without acting still reaches the return true at the end, so the
        // item counts as handled; only the default case defers to the base class.
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent;
                switch (groupId) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // Ringtone, notification and alarm choices need two grants in
                            // sequence. Write-settings permission comes first, through the
                            // settings screen when it is missing, then external storage, after
                            // which setRingtone() runs.
                            if (canWriteSettings()) {
                                requestStoragePermission(SET_RINGTONE_PERMISSION_RESID, id);
                            } else {
                                requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_RESID, id);
                            }
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(SET_NOTIFICATION_PERMISSION_RESID, id);
                            } else {
                                requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_RESID, id);
                            }
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(SET_ALARM_PERMISSION_RESID, id);
                            } else {
                                requestWriteSettingsPermission(SET_ALARM_PERMISSION_RESID, id);
                            }
                            return true;
                        }
                        break;

                    case 4:
                        // Shares the text buildTrackText() makes for the chosen row. A missing
                        // list or item shows a toast instead of sharing.
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            String msg;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    msg = buildTrackText(audioItem);
                                    // buildTrackText() always applies the listening_to format, so
                                    // this app-label fallback applies only when that format itself
                                    // is empty.
                                    if (msg.length() == 0)
                                        msg = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    // Download, then play
                    case 11:
                        // Only cacheable, non-live items can be downloaded; for any other item the
                        // case breaks out with no effect.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable()
                                    && !audioItem.type.isLive()) {
                                // The play request is wrapped in a PendingIntent and handed to the
                                // cache service as the auto-play intent for this download.
                                // PendingIntent matching ignores extras such as TRACK_INDEX, so
                                // the request code from IdGenerator.next() is what tells one
                                // track's play intent apart from another's.
                                int requestCode = IdGenerator.next();
                                Playlist userSelectedList = playlist;
                                String audioTitle = audioItem.title;

                                Intent playOnly = new Intent(
                                        "com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);

                                playOnly.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", id);
                                playOnly.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                                if (userSelectedList != null)
                                    playOnly.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
                                            userSelectedList.id);

                                playOnly.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio442325_PlaylistManager.getPrefix());

                                if (audioTitle != null && !audioTitle.isEmpty())
                                    playOnly.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", audioTitle);

                                // Besides the track index, the play intent carries the list's id,
                                // the manager prefix, the title and a PendingIntent for loading
                                // Audio442325_playlist.json, which is created under a second
                                // request code.
                                Intent loadListIntent = Audio442325_PlaylistManager.loadIntent(this,
                                        "Audio442325_playlist.json");
                                playOnly.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                loadListIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(
                                        this, requestCode, playOnly, 0);

                                if (autoPlayIntent != null) {
                                    // A bound cache service takes the request directly. Otherwise
                                    // AudioCacheService is started with a DOWNLOAD intent carrying
                                    // the same uri and auto-play intent.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true,
                                                autoPlayIntent);
                                    } else {
                                        // Without a bound cache service, start it with the download request.
                                        Intent cacheIntent = new Intent(
                                                "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                        cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);

                                        startService(cacheIntent);
                                    }
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                // A null PendingIntent ends in an error toast, and the item still
                                // counts as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;

                    // Download
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable()
                                    && !audioItem.type.isLive()) {
                                // Download without playing: queued directly when the cache service
                                // is bound, otherwise started through a DOWNLOAD intent with
                                // AUTOPLAY set to false.
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent(
                                        "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;

                    // Cancel download
                    case 13:
                        // Cancelling needs a bound cache service; without one the case breaks out.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;

                    // Play now
                    case 14:
                    case 15:
                        playTrack(id);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        return true;

                    // Pause
                    case 16:
                        // Pause and stop act only on the row that is the current track of the list
                        // the service holds; choosing them on any other row does nothing.
                        if (audioService != null && playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;

                    // Stop
                    case 17:
                        if (audioService != null && playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;

                    // Reset the playback position
                    case 18:
                        // For the service's current track, the player also seeks to 0. For any
                        // other row only the stored value is set to 0, which needs a bound cache
                        // service. The rows are redrawn only after a reset.
                        if (audioService != null && playlist != null) {
                            boolean reset = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setIntValue(playlist.getUri(id), 0);
                                }
                                reset = true;
                            } else if (cacheService != null) {
                                cacheService.setIntValue(playlist.getUri(id), 0);
                                reset = true;
                            }

                            if (reset == true) {
                                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    // Delete
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // Delete goes straight to a bound cache service, or else starts
                                // AudioCacheService with a DELETE intent for the uri.
                                if (cacheService != null) {
                                    cacheService.deleteFromCache(audioItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent(
                                        "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            // Track info
            else if (playlist != null) {
                // Track info stores the row's item in pendingTrackInfoItem and shows the progress
                // dialog, and onPrepareDialog() starts the fetch from there. A missing list or
                // item does nothing, yet the item still counts as handled.
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Negative positions are ignored; any other tap plays that row at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry carries the row position as its item id, plus an action group. Group 6 is track
     * info, added only when the item exists; groups 1 to 4 are ringtone, notification, alarm and
     * share, each when enabled. An invalid position, or no list, leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setRingtone().
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Stops the blinking of the current time and leaves it visible.
    void showProgressBlink() {
        // Nothing happens until currentTimeView has been looked up, so an early call leaves the
        // blinker running as it was.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps statusText in step with what is shown, since several paths test it before replacing
     * the title; the view is cached after its first lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // updatePlaybackUi() and this runnable itself post it. Each run shows the current position
        // and schedules the next run one second later, but only while the service is playing.
        // onStop() nulls seekBar, so a run after that does nothing and the chain ends.
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int millis = audioService.getCurrentPosition();
                    if (millis != -1)
                    {
                        seekBar.setProgress(millis);
                        setCurrentTime(TimeFormatter.format(millis));
                    }
                    else {
                        seekBar.setProgress(millis);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returned from the write settings screen opened by requestWriteSettingsPermission().
            case 50:
                // A return with write-settings permission granted resumes the stored ringtone
                // request through the storage check, while a refusal drops it. Other request codes
                // only reach the base class.
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStoragePermission(permissionRequestCode, pendingRingtoneType);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
     * Builds the screen: the music controls and button listeners, the list view, state restored
     * from a bundle and the auto-play request from the intent. The playlist then comes by one of
     * three paths: waiting for a load or expansion that is already running, asking the manager to
     * load a saved list, or building the list from resources at once. Service binding and
     * receivers are left to onStart().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442325_activity_title);

        ViewStub viewStub;
        // The controls layout is inflated into the stub before the button lookups below;
        // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain R.id.recycler, because the calls below use it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as unset, so it is resolved once.
        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }

        // True when track info was showing or being fetched before a restart.
        boolean isNewTask = false;

        // Restores the dialog snapshot, the title text and the menu flags saved by
        // onSaveInstanceState(); the keys, including LastBad7Html, must match the ones written
        // there.
        if (savedInstanceState != null) {
            isNewTask = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isNewTask;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
                isNewTask = true;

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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated activity has already had its auto-play track.
        if (intent != null && savedInstanceState == null) {
            // A missing extra, or -1, leaves autoPlayTrack at -1.
            int selectedIndex = intent.getIntExtra("AutoPlayTrack", -1);
            if (selectedIndex != -1) {
                autoPlayTrack = selectedIndex;
            }
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // A load or expansion that is still running, such as one started before recreation, is not
        // started again; the receiver registered in onStart() handles its outcome.
        if (Audio442325_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags here; a recreated activity has already
                // restored them from the bundle.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio442325_track_types, R.array.Audio442325_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Refresh progress is shown only for an expansion, not for a plain load.
            if (Audio442325_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio442325_track_types, R.array.Audio442325_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load right away when track info has to be restored, otherwise accept a saved list up to a day old.
                final long maxAgeMillis =
                        (showingTrackInfo || isNewTask) ? 0L : DateUtils.DAY_IN_MILLIS;
                // The value is the maximum age in milliseconds: one day. 0 asks for a fresh load.
                loadPlaylist(maxAgeMillis);
            }
            else {

                // A list that needs no expansion is built at once from the four resource arrays
                // with the saved modes, and shown without the manager.
                PlaylistExpander builder = new PlaylistExpander(this);

                builder.path = "Audio442325/playlist_867437_245788_442325";
                builder = builder.fromResources(this, R.array.Audio442325_track_files, R.array.Audio442325_track_titles,
                        R.array.Audio442325_track_descriptions, R.array.Audio442325_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // refreshAdapter() also settles any auto-play request. If the service is not bound
                // yet, that request waits for onServiceConnected().
                refreshAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the display's rotation at creation time.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means there is no toolbar swatch yet; onToolbarSwatchReady() repeats the tinting once
        // one exists.
        applyToolbarColors(-1);
    }

    /**
     * Creates each managed dialog. Its content is filled later by onPrepareDialog(), which runs
     * each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog() can fill it and
                // onSaveInstanceState() can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save no
                                // longer asks for the dialog to be rebuilt.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dlg;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and discards the dialog, so the next
                        // request creates it afresh. With no task running, nothing is cleared.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDlg;

           default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the audio options menu. When sharing is enabled, share is pinned as an
     * always-visible action with its icon. The refresh item is kept only when needRefreshAction is
     * set, and a progress request stored before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled == true) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the base class's delayed ad load, the content ad is loaded again into the same layout
     * onCreate() used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels any running track info task and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {
       if (currentTask != null) {
           currentTask.cancel(true);
           currentTask = null;
       }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.goto_current_track:
                // Scrolls to the current row only when the service holds this list and is not
                // stopped; otherwise a toast says there is no current track.
                if (isServicePlaying() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh first saves the scroll position and list state, then rebuilds the list
                // through the manager's EXPAND action.
                savePlaybackState();
                loadExpandedPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                Intent shareIntent = null;
                String s = "";
                String msg = "";
                // A prepared service supplies the now-playing text, plus the uri for url items.
                // Otherwise the list's current track is described. As a last resort the text names
                // the app.
                if (audioService != null && audioService.isPrepared() == true) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);
                    // For web items the uri follows the text after a space; when no title was
                    // usable, the text is the bare uri.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        msg = buildTrackText(playlist.getCurrentItem());
                }

                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));

                s = msg;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle items leave handled false, so after the mode is applied the return value
            // comes from super.onOptionsItemSelected().
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);

            if (handled == false)
                return false;
        }

        return true;
    }

    /**
     * Each time the menu is shown, checks the submenu items that match the modes stored in
     * preferences; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id = -1;
        MenuItem item = null;
        SubMenu submenu = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                id = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                id = R.id.repeat_mode_off;
                RepeatMode r = getRepeatMode();
                switch(r) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The scroll position and list state are saved on every pause, so they are current before a
     * stop or the loss of the process.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Fills a managed dialog, or starts the work behind it, each time it is shown. For the info
     * dialog it copies the trackInfo fields into the view. For the progress dialog it picks a
     * fetch by item kind: a metadata fetch for live items, an asset read for packaged files, and a
     * stream read for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set and the view exists;
                // otherwise the dialog keeps whatever it showed last.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows track_has_no_title.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, line view and text are shown or hidden together, so
                    // an empty artist, album, year, status block or description leaves no gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new text has been
                            // laid out.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The item comes from pendingTrackInfoItem, which onContextItemSelected() or a
                // restored bundle sets.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live item whose uri differs from lastBadHtml gets a MetadataFetchTask; a
                    // matching uri goes straight to the info dialog with empty metadata.
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            MetadataFetchTask.DownloadListener fetchListener = new Audio442325$16(this, item);

                            MetadataFetchTask fetchTask = new MetadataFetchTask(fetchListener);
                            // Each task is stored in currentTask before it starts, so a cancel of
                            // the progress dialog, or onDestroy(), can reach it.
                            currentTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;

                    TrackInfoCallback l = new Audio442325$17(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(l);
                        currentTask = assetTask;
                        AssetFileDescriptor afd = null;
                        try {
                            String name = item.uri;
                            // An asset path is the list's folder, when it is set and non-empty,
                            // joined to the uri with a slash; otherwise it is the uri alone.
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                name = path + "/" + name;
                            }
                            // openFd() throws IOException for a missing asset, handled below, and
                            // it also fails for an asset that is stored compressed.
                            afd = getAssets().openFd(name);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch(IOException e) {
                            // A missing asset ends the fetch: the task and pending item are
                            // cleared, and the dialog shows the item's own title and description.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio442325$18(this, item));
                            }
                        }
                        return;
                    }

                    // Anything that is neither live nor an asset is read as a stream from its uri.
                    StreamInfoTask streamTask = new StreamInfoTask(l);
                    currentTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next message loop pass and the error toast shown instead.
                if (handler != null) {
                    handler.post(new Audio442325$19(this));
                }
                break;
        }
    }

    /**
     * Resumes a ringtone request once the storage prompt is answered. A grant for one of the three
     * codes sets the matching type for the stored position; a refusal or an empty result sets
     * nothing, and other codes go to the base class. The stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_RESID:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_PERMISSION_RESID:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_PERMISSION_RESID:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list needs refreshing on restart. An expanded list is expanded again,
        // while a saved list is reloaded if it is less than a day old.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio442325_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the activity is handing over retained state for recreation; onPause() resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info snapshot, the refresh flags and the title so that onCreate() can
     * restore them; the keys must match the ones onCreate() reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is written, and onCreate() falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player and cache services unless a bind is already active
     * or pending, registers the three local receivers and draws the current playback state;
     * onStop() undoes the binds and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // bindingService covers the gap before onServiceConnected() arrives, so two quick starts
        // do not bind twice; both services are bound together under the same test.
        if (serviceBound == false && bindingService == false) {
            bindingService = true;
            // The START action names the service to bind, and PLAYER_TYPE is sent as 0.
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, playlistFilter);
            }
        }

        // Drawn at once, so the controls show the last known state before the service connects.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio442325_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Only a completed bind is undone here, and bindingService is reset along with it so the
        // next onStart() binds again.
        if (serviceBound == true) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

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
        // Clearing the cached views forces fresh lookups on the next start, and makes the next
        // progressUpdater run end its chain.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
        // The player connection starts the blink again when playback is still paused.
        showProgressBlink();
    }

    /**
     * An rgbColor of -1 means no toolbar color, so the music controls keep their background, while
     * the tint colors are still resolved from the swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int toolbarSwatchColor) {

        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(toolbarSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist items in line with the cache files and playback.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute(). Every field the task reads or writes is reached through
         * it, from the background thread.
         */
        Audio442325 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Reconciles each playlist item's cache entry and returns whether any entry changed,
         * stopping early if cancelled. With the player bound, it also moves rows between PLAYING,
         * STREAMING, PAUSED and STOPPED to match the service. Without the player, it only checks
         * the cached flag against the files.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean listItemStatesChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean writeCache = CacheSettings.isCacheEnabled();
                boolean downloadOnWifi = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currentItem is only ever used together with isCurrentList, so the empty item
                    // chosen for another list never decides a row's state by itself.
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    listItemStatesChanged = false;

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A row marked cached stays cached only while caching is enabled and
                            // its file exists. A DOWNLOADED row that is not yet marked becomes
                            // cached when the file is there, and goes back to NONE when it is not.
                            // For example, with caching disabled every cached row is set back to
                            // not cached.
                            if (cacheItem.cached) {
                                if (!(writeCache && activity.cacheFileExists(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    listItemStatesChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (writeCache && activity.cacheFileExists(uri))
                                    activity.cacheService.setCached(uri, true);
                                else
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);

                                listItemStatesChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto download on, QUEUED rows that are cacheable and not live
                            // are queued again. Otherwise, a row left PLAYING or STREAMING that is
                            // not the service's current track of this list is set to STOPPED.
                            if (downloadOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentList || !isCurrentItem)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                listItemStatesChanged = true;
                            }
                        }

                        // The service's current track of this list gets STREAMING or PLAYING while
                        // playing, and PAUSED while paused; a stopped track keeps its state and
                        // does not count as a change.
                        if (isCurrentList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            listItemStatesChanged = true;
                        }
                    }
                }
                else {
                    // Without the player, only the cached flag is reconciled, by the same rule as
                    // above; rows that need no change are skipped before the changed flag is set.
                    int numItems = activity.playlist.size();
                    listItemStatesChanged = false;

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (writeCache && activity.cacheFileExists(uri)) {
                                    continue;
                                }
                                activity.cacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (writeCache && activity.cacheFileExists(uri))
                                    activity.cacheService.setCached(uri, true);
                                else
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            listItemStatesChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(listItemStatesChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            // Rows are redrawn only when something changed, the task was not cancelled (for
            // example by onStop()), and the list view still exists.
            if (!isCancelled() && refreshList && activity.recyclerView != null)  {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
