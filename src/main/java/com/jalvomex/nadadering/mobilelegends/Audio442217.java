/*
 * Shows one playlist of audio tracks in a list with a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar and time labels), and plays them through a bound AudioService while a
 * bound AudioCacheService keeps per-track download and cache state. onStart binds both services
 * and registers the local broadcast receivers, and onStop undoes all of it, so service references
 * and receivers are live only between those two calls. The playlist is built straight from
 * resource arrays, or is loaded or expanded by Audio442217_PlaylistManager, whose broadcasts
 * replace the playlist field, hand it to the audio service and redraw the list. Shuffle and repeat
 * modes are kept in shared preferences and copied onto both the activity's playlist and the
 * service's playlist. Long-pressing a row offers track info, sharing, and setting the track as
 * ringtone, notification or alarm sound through a chain of settings and storage permission
 * requests.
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
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter rows, so one instance handles every user action on the screen
 * and routes it either to the audio service or to the local playlist.
 */
public class Audio442217 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Semi-transparent white until applyTheme runs; afterwards accentColor tints the play, pause,
     * previous and next icons and the title and time texts, and marks an active shuffle or repeat
     * indicator.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat while they are inactive; applyTheme derives it from the toolbar
     * theme's secondary text color, or sets it equal to accentColor when the theme attribute is
     * missing.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Last toolbar color delivered to onToolbarSwatchReady; it also becomes the background of the
     * music controls.
     */
    private int toolbarColor;

    /**
     * The most recent cache reconciliation task; startCacheSync replaces it on each call, and
     * onStop cancels the one held here and sets the field to null.
     */
    private SyncCacheTask cacheTask;
    /**
     * Local broadcast manager used to register and unregister every receiver in onStart and
     * onStop; it is obtained in onCreate before any of them is registered.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means unset. onCreate fills it from ColorUtils.getLabelResId, and it is only read in
     * the share fallbacks.
     */
    int labelResId = -1;

    /**
     * Receives the player broadcasts registered in onStart (state, now-playing text, position,
     * track change and error) and updates the transport bar; a TRACK_CHANGED broadcast matches
     * none of the branches below, so nothing happens for it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When the service is unbound, or is playing a playlist other than this screen's,
            // every broadcast is dropped here, so another screen's playback never moves this seek
            // bar or title.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be the exact name of a PlaybackState constant; a
                // missing extra or an unknown name throws instead of being ignored.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A track that is being prepared resets the bar to zero and shows the pause
                    // button at once, before any audio is heard, and stops the paused blink in
                    // case the user resumed from a pause.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // The seek bar can be null here after onStop has cleared it, so each use
                        // is guarded.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing redraws the whole bar, which also reads the duration, sets the
                        // seek bar maximum and starts the one-second progress updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Pause shows the play button and makes the current time blink until
                        // playback resumes or stops.
                        updatePlayPauseButtons(false);
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                        break;

                    case Stopped:
                        // Stopped is the one state that looks the seek bar up again, so the bar is
                        // reset to zero even when the cached reference was cleared.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared after a stop, except when it already reads
                        // no_track, so the idle message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // After any state change every row is redrawn and a cache sync starts, so the row
                // markers for playing, streaming and paused follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra drives both the bar and the current-time text; a missing
                    // extra counts as 0 and shows the start of the track.
                    int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; while the service is stopped, a real
                // text is blanked instead, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it was.
                String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results are received but not acted on.
        }
    }

    /**
     * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Brings each row's cache entry in line with the files on disk and with the player, off the
     * main thread, and reports through a Boolean whether any entry was rewritten; the activity
     * field must be set before execute, as startCacheSync does.
     */
    final class SyncCacheTask extends AsyncTask {
        Audio442217 activity;

        @Override
        protected final void onPostExecute(Object resultValue) {
            // doInBackground returns a Boolean on every path, so the unboxing here always has a
            // value; when the task was cancelled the rows are not redrawn.
            final Boolean valueChanged = (Boolean)resultValue;
            if (!isCancelled() && valueChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry's flag or state is written, so the list is redrawn only
            // when something visible may have changed.
            boolean valueChanged = false;

            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the player bound, the pass also rewrites the playing, streaming and paused
                // markers; without it, only the cached flag and the downloaded state are
                // reconciled.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the service's current item is ignored and
                    // AudioItem.empty() takes its place, and the isCurrentPlaylist checks below
                    // keep the playing-state writes off.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per item, so the cancel(true) in onStop ends a long pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Only items the cache service already knows are reconciled; unknown URLs
                        // are skipped by this block.
                        if (activity.audioCacheService.contains(itemUrl)) {
                            CacheItem ci = activity.audioCacheService.getItem(itemUrl);

                            if (ci.cached) {
                                // A cached entry loses its flag when caching is turned off, the
                                // URL is empty or null, or the file at getPath no longer exists;
                                // for example a track whose cached file was deleted from storage
                                // is marked uncached.
                                if (!cachingEnabled || activity.audioCacheService == null || itemUrl == null || itemUrl.length() == 0 || !new File(activity.audioCacheService.getPath(itemUrl)).exists()) {
                                    activity.audioCacheService.setCached(itemUrl, false);
                                    valueChanged = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.audioCacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(activity.audioCacheService.getPath(itemUrl)).exists()) {
                                    activity.audioCacheService.setCached(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                }
                                valueChanged = true;
                            }

                            CacheItem.CacheState state = ci.state;

                            // With auto-download on, queued entries are queued again with the
                            // cache service, but only for cacheable items that are not live
                            // streams.
                            if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrent) {
                                    activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
                                    valueChanged = true;
                                }
                            }
                        }

                        // The player's current item gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused, whether or not the cache already held an entry for
                        // it; a stopped player leaves the marker as it is. While playing this
                        // flags a change on every pass.
                        if (isCurrentPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setState(itemUrl, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                valueChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.PAUSED);
                                valueChanged = true;
                            }
                        }
                    }
                } else {

                    // Pass used when the audio service is not bound; it has no current item to
                    // compare against.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.uri;

                        if (activity.audioCacheService.contains(itemUrl)) {
                            CacheItem ci = activity.audioCacheService.getItem(itemUrl);

                            // An entry that is cached and whose file is still present needs
                            // nothing and is skipped without flagging a change.
                            if (ci.cached) {
                                if (!cachingEnabled || activity.audioCacheService == null || itemUrl == null || itemUrl.length() == 0 || !new File(activity.audioCacheService.getPath(itemUrl)).exists()) {
                                    activity.audioCacheService.setCached(itemUrl, false);
                                } else {
                                    continue;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.audioCacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(activity.audioCacheService.getPath(itemUrl)).exists()) {
                                    activity.audioCacheService.setCached(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Entries in any other state are left unchanged.
                                continue;
                            }

                            // Reached only after one of the writes above.
                            valueChanged = true;
                        }
                    }
                }
            }

            return new Boolean(valueChanged);
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song" with detailOne "A", no detailTwo
     * and detailThree "C" gives "Song (A, C)", followed by " " and the URL when hasWebUri() is
     * true. With no title, the URL alone is used. With a null item the text is empty, but it is
     * still wrapped by listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // detailOne is the album, detailTwo the artist and detailThree the year, so the
                // bracket lists them in that order, skipping empty ones; for example an album "A"
                // and year "C" with no artist give " (A, C)".
                String detailOne = item.album;
                String detailTwo = item.artist;
                String detailThree = item.year;

                boolean showDetailOne = detailOne != null && detailOne.length() > 0;
                boolean showDetailTwo = detailTwo != null && detailTwo.length() > 0;
                boolean showDetailThree = detailThree != null && detailThree.length() > 0;
                if (showDetailOne || showDetailTwo || showDetailThree) {
                    title += " (";
                    if (showDetailOne) {
                        title += detailOne;
                        if (showDetailTwo) {
                            title += ", " + detailTwo;
                        }
                        if (showDetailThree) {
                            title += ", " + detailThree;
                        }
                    } else if (showDetailTwo) {
                        title += detailTwo;
                        if (showDetailThree) {
                            title += ", " + detailThree;
                        }
                    } else if (showDetailThree) {
                        title += detailThree;
                    }
                    title += ")";
                }
                text = title;

                // The web address is added only to titled items; an untitled item falls to the
                // branch below, which uses its URI on its own.
                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Turns a RingtoneManager type into its display name for the toasts; any type other than
     * alarm, ringtone or notification throws, so callers pass only these three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Request code of the ringtone permission chain in progress: 1 ringtone, 2 notification, 3
     * alarm, and -1 when none is pending; it must survive the asynchronous dialogs and the
     * settings screen.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending ringtone request applies to, or -1; it is always set and cleared
     * together with permissionRequestCode.
     */
    private int pendingItemIndex = -1;

    /**
     * Before Android 6.0 (API 23) there is no runtime check for changing system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then explains why the settings permission is needed; OK opens the
     * system screen with request code 50, which onActivityResult continues, while Cancel or
     * dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, int index) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog hands this one listener to both buttons, so the pressed button
                // is told apart here.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen open at this app's own
                        // write-settings entry.
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        Audio442217.this.permissionRequestCode = -1;
                        Audio442217.this.pendingItemIndex = -1;
                        break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio442217.this.permissionRequestCode = -1;
                Audio442217.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only a device that reports
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, gives false, which hides the ringtone entry
     * and refuses a ringtone request.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the row is
     * valid, that the item is not a live stream and that a ringtone is requested only on a phone;
     * any failure shows its toast, and success hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setRingtoneForItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range index yields null here, which leads to the could-not-get-item
                // toast rather than an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void requestRingtonePermission(final int permissionRequestCode, int index) {
        // Stored before anything else, because the rationale dialog and onRequestPermissionsResult
        // arrive later and need to know which type and row to act on.
        this.permissionRequestCode = permissionRequestCode;
        pendingItemIndex = index;

        // Writing the sound file needs storage permission; while it is not granted the request
        // goes to the system and the ringtone is set later, in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation is shown first only when the system asks for a rationale, which is
            // after the user has already refused once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used as the request code, so
                                // onRequestPermissionsResult can map 1, 2 and 3 back to ringtone,
                                // notification and alarm.
                                ActivityCompat.requestPermissions(Audio442217.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio442217.this.permissionRequestCode);
                                break;

                            default:
                                Audio442217.this.permissionRequestCode = -1;
                                Audio442217.this.pendingItemIndex = -1;
                                break;
                        }

                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio442217.this.permissionRequestCode = -1;
                        Audio442217.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // With permission already granted the sound is set at once; a code outside 1 to 3 sets
            // nothing but still clears the pending request below.
            switch (permissionRequestCode)
            {
                case 1:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Connection to the audio service: it stores the service, redraws the bar, restarts the pause
     * blink, reconciles the service's playlist with this screen's and performs a launch-requested
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            // The binder carries the service through serviceReference; the steps below check
            // audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // A service that is paused on this playlist resumes the blinking time that onStop
            // stopped.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkScheduler != null) {
                    blinkScheduler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist without starting playback, because
                // setAutoPlay is false.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's own instance makes the screen and the player share
                    // one object, so index changes made by the player show in the rows without
                    // copying.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch-requested track is used at most once: it is cleared whether or not the
                // player state allowed it to play.
                if (autoPlayTrack >= 0) {
                    // As when the list is refreshed, it fires only when the service is stopped,
                    // or is paused on another playlist.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Redraws both indicators from the saved modes once the player is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName service) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: it selects the shared cache file, merges this screen's own
     * file into it, then reconciles the rows against the result.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected before this screen's file is merged into it, and
            // the sync below runs only after both.
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442217_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName service) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop,
     * so a non-null field means the receiver is registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Service references taken from the binders in the connections above; callers check them for
     * null because the connections arrive asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True between onServiceConnected and onStop or a disconnect; onStop unbinds only when this is
     * set.
     */
    private boolean serviceBound;
    private boolean cacheBound;

    /**
     * Each tick toggles the current-time label, so a paused track's time blinks; flashing holds
     * the visibility for the next tick, and stopBlinking ends it with the label visible.
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(flashing ? View.VISIBLE : View.INVISIBLE);
                flashing = !flashing;
            }
        }
    });

    /**
     * Set when the bind is issued and cleared only after an unbind in onStop, so onStart does not
     * bind twice while a connection is still on its way.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide which entries the row context menu and the options menu offer, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean flashing = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 means the display was unavailable.
     */
    private int displayRotation = -1;
    /**
     * Row to play on launch from the AutoPlayTrack intent extra, or -1; it is read only on a fresh
     * start, not on recreation.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * True for a URI that is present and differs from lastBadHtml; for a live item it decides
     * between fetching stream metadata again and showing empty metadata at once.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Receives a fetch result, clears the running task and the pending item, then on the main
     * thread swaps the spinner dialog for the track-info dialog filled from the item and the
     * metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            // The handler was created with the activity on the main thread, so dialog work here
            // runs on that thread whatever thread delivered the result.
            handler.post(new Runnable() {
                public final void run() {
                    // Removing rather than dismissing the spinner makes the next info request
                    // create a fresh progress dialog.
                    removeDialog(3);

                    String shoutcast = "";
                    // With real metadata the title gains the current song after a blank line; for
                    // example item "Radio" with song "Tune" gives "Radio", two line breaks, then
                    // "Tune". The status line reads online when status is non-zero.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        trackTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;

                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    // Artist, album and year are cleared because this path never fills them, and
                    // onPrepareDialog hides any section whose value is empty.
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh result opens scrolled to the top; a non-zero value comes only from a
                    // saved instance state.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Item whose info is being fetched; onSaveInstanceState saves it so the spinner dialog can
     * start the fetch again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Fetch task in progress; the spinner's cancel and onDestroy cancel it with interruption.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a live item's URI in hasNewHtml; it is saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Contents of the track-info dialog; all are saved in onSaveInstanceState and restored in
     * onCreate so an open dialog shows the same text after rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * True while the track-info dialog is open; saved so onCreate can pass 0 to loadPlaylist when
     * the dialog is coming back.
     */
    boolean showingTrackInfo;
    /**
     * Views looked up lazily by the setters below and cached; onStop clears titleView and seekBar
     * so they are looked up again after the next start.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private CacheBinding pendingCache;

    /**
     * Updates the bar once a second; it posts itself again only while the service reports playing,
     * so a pause or stop ends the loop, as does a null seek bar after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A -1 position from the service shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Scroll offset of the track-info text, saved while the dialog is open and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The refresh entry from the options menu, or null when the menu has none or was not created
     * yet; showRefreshing and hideRefreshing act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a refresh began before the refresh menu item existed, so onCreateOptionsMenu
     * expands it once it is created; saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps the refresh entry; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    /**
     * The list shown in the rows; it can be replaced by the service's own instance or by the
     * playlist manager's loaded one, so other fields must not keep a copy of it.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle; it is saved and restored and compared with no_track to
     * decide whether the title may be replaced.
     */
    private String statusText;

    @Override
    public void onItemClick(int index) {
        // Negative row indices, such as -1 for a row with no position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id selects the action and the item id carries the row index;
     * onContextItemSelected reads both back. Rows outside the playlist get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                // Only rows with an item get the track-info entry; a null item still gets the
                // other entries under a generic header.
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on phone-capable devices, while notification and
            // alarm are offered everywhere.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442217_activity_title);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" style name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission; when it returns, the ringtone chain continues only if
        // the permission is now granted.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // A request cleared meanwhile, for example by a cancelled dialog, is not
                    // continued.
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this screen's playlist to the service and starts it at the playlist's current
        // row, or at row 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the player is on this playlist the service moves tracks; otherwise only the
            // local current row moves, which sets where the next Play starts, and the rows are
            // redrawn to show it.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored value switches to
            // SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An item id of -1 carries no row, so the framework handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            // Groups 1 to 3 run the ringtone chain: on API 23 and later without settings
            // permission it goes through the system screen first. For example group 2 for row 5
            // leads to requestWriteSettingsPermission(2, 5), the settings screen, onActivityResult
            // with 50, requestRingtonePermission(2, 5) and finally setRingtoneForItem(5,
            // TYPE_NOTIFICATION).
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // The label fallback is used only when the built text comes out empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Track info first shows the spinner dialog 3; onPrepareDialog then starts the fetch
            // for the item stored in pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and then play: the service gets a PendingIntent that plays this row,
            // carrying the playlist id, the manager's action prefix, the title and a second
            // PendingIntent that reloads the saved playlist, so the play request can run after the
            // download.
            case 11:
              if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);

                  if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                      final Context self = this;
                      // Each PendingIntent gets its own request code from IdGenerator, so two
                      // requests for different rows are not merged into one by the system.
                      int requestCode = IdGenerator.next();
                      Playlist currentPlaylist = playlist;
                      final String title = audioItem.title;
                      final Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, self, AudioService.class);
                      playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", id);
                      playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                      if (currentPlaylist != null) {
                          playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
                      }
                      playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442217_PlaylistManager.getActionPrefix());
                      if (title != null && !title.isEmpty()) {
                          playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                      }
                      final Intent loadIntent = Audio442217_PlaylistManager.createLoadIntent(self, "Audio442217_playlist.json");
                      playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(self, IdGenerator.next(), loadIntent, 0));
                      final PendingIntent autoplayIntent = PendingIntent.getService(self, requestCode, playIntent, 0);

                      if (autoplayIntent != null) {
                          // A bound cache service is called directly; without one, the same
                          // request is sent as a DOWNLOAD intent that starts the service.
                          if (audioCacheService != null) {
                              audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                          } else {
                              Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                              downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", autoplayIntent);
                              startService(downloadIntent);
                          }
                          getEventName();
                          getActivityTitleForAnalytics();

                      } else {
                          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                      }
                  }
              }
              break;

            // Queues a download with no auto-play; live and non-cacheable items are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {

                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound service; without it the choice does nothing.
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
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only to the row the player is currently on in this playlist;
            // other rows are ignored.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets the saved resume position, keyed by the row's URI, to 0; for the row that is
            // playing it also seeks the player to the start. The rows are redrawn only when
            // something was reset.
            case 18:
                boolean didIt = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setIntValue(playlist.getUri(id), 0);
                        }
                        didIt = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setIntValue(playlist.getUri(id), 0);
                        didIt = true;
                    }
                    if (didIt) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its checks let nothing
        // happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated before the buttons are looked up, the list is
        // set up before the playlist is built, and the saved state is read before the choice of
        // how to load the playlist, which depends on it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442217_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id their layout gives them.
            controlsStub.setInflatedId(View.NO_ID);
            // If the stub yields no view the controls area is hidden, and every later lookup of a
            // control returns null and is skipped.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets the RecyclerView skip
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share fallbacks pass it to ColorUtils.getLabel.
        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending becomes true when the info dialog was open or a fetch was in
            // progress; either case makes the playlist load below use a max age of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service connects and replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // A recreated activity does not take the launch intent's track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Runs only while the playlist manager is idle. An expandable playlist is loaded through
        // the manager with a max age of one day, or 0 when the track-info dialog is showing or
        // pending.
        if (!Audio442217_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442217_track_types, R.array.Audio442217_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // A playlist that is not expandable is built at once from the resource arrays and
                // shown, with the saved shuffle and repeat modes and this class as owner; no
                // manager broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442217/playlist_867437_245788_442217";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio442217_track_files, R.array.Audio442217_track_titles, R.array.Audio442217_track_descriptions, R.array.Audio442217_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist; a fresh start only
            // sets the flags, and an expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442217_track_types, R.array.Audio442217_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio442217_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Volume keys control the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the ad into the content layout now; onDelayedAdLoad loads it again later.
        AdHelper.loadAd(this, ad);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take its colors from the toolbar theme; onToolbarSwatchReady may
        // apply them again with a toolbar color.
        applyTheme(-1);
    }

    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info dialog and dialog 3 the spinner shown while info loads; each
        // is created once and reused until removeDialog, and onPrepareDialog fills it every time
        // it is shown.
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog by OK or by cancel clears the flag, so a
                            // recreation does not show it again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running fetch and forgets the item;
                        // when no task is running, nothing further is done.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share entry is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for expandable playlists; a refresh that started before
        // the menu existed expands it now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ad);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected void onDestroy() {
        // Cancels an info fetch still running and drops the item and service references before the
        // activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the player's current row only when the service is on this playlist
                // and not stopped; otherwise a no-current-track toast appears.
                // isPlayingCurrentPlaylist already ensures audioService is not null here.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, and refreshList
                // later scrolls back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Prefers the player's now-playing text when it is prepared, ignoring no_track, then
            // appends the current item's web address; for example "Song" with web address "u"
            // becomes the listening_to text for "Song" followed by " u".
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the app label when no track text could be found.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            default:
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

        // Saves the scroll position and the playlist's player state each time the screen goes to
        // the background.
        savePlaybackState();
        retainedInstance = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of the info dialog has a heading, a divider line and a text, and all three
        // are hidden when the value is empty, so a stream's info shows only its title and stream
        // status.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title instead of a blank line.
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posting waits for layout, when the description's height is known, so
                            // the saved offset is not cut down to zero.
                            scroll.post(new Runnable() {
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch: live items load stream metadata unless the URI equals
            // lastBadHtml, in which case empty metadata is shown at once; stored items are read as
            // a bundled asset or as a stream.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        // The callback is built from this activity and the item, and the task is
                        // recorded in currentTask so the spinner's cancel can stop it.
                        MetadataFetchTask.DownloadListener callback = new Audio442217$16(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoCallback callback = new Audio442217$17(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String path = item.uri;
                            // The playlist is still loading when a recreated screen prepares the
                            // restored dialog; the asset then ends in the fallback below.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist's folder; for example
                                // folder "music" with URI "a.mp3" opens "music/a.mp3".
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened this way, which leads to the catch below.
                            AssetFileDescriptor fileDesc = getAssets().openFd(path);
                            task.execute(fileDesc);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared so a later request starts
                            // clean, and the handler runs the runnable built for this item.
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio442217$18(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore that saved none, the spinner
                // is removed and the error toast shown.
                if (handler != null) {
                    handler.post(new Audio442217$19(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes before the menu
        // is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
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
        // Codes 1 to 3 are the ringtone requests; a refusal or an empty result, which a cancelled
        // request can produce, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every result, including codes passed on to the
        // superclass.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reread on return: an expanded playlist is expanded again,
        // and a saved one is loaded with a max age of one day.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442217_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the next destroy is a configuration change; onPause clears the flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is in progress; onCreate then reopens the
        // info flow for it.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise no
        // offset is saved and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read from preferences on each start, so a change made in another screen
        // applies when this one returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound once per start; the START intent used for the player also
        // carries player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop sets the fields to
        // null, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the bar from whatever service reference is held; onServiceConnected draws it again
        // once the player is connected.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio442217_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels the cache reconciliation so it stops reading the services that are about to be
        // unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is cleared only here, so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        // Cleared so the setters look these views up again; with seekBar null the progress updater
        // stops posting itself.
        seekBar = null;

        // onServiceConnected starts the blink again after the next onStart.
        stopBlinking();

        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int bodyTextColor) {
        // -1 means no toolbar color; the controls keep their background and only the theme colors
        // are applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL, so the mode stays null only when getPrefs
            // returns null; an unknown stored name makes valueOf throw.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String indicatorMessage) {
        // Sets the mode on both this playlist and the service's, and reshuffles each for SHUFFLE;
        // the service list is not shuffled again when hasSameOrder reports it already matches this
        // one, such as when both are the same object.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the preference synchronously, so getShuffleMode returns the new
                // value at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (indicatorMessage != null && indicatorMessage.length() > 0) {
            showToast(indicatorMessage);
        }

    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                // An active shuffle keeps its icon and only takes the accent tint; the inactive
                // states reset the icon and use the muted tint.
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // Same lookup as the shuffle mode, with OFF as the stored default.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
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

    private void setRepeatMode(Playlist.RepeatMode mode, String indicatorMessage) {
        // The service gets the mode through its setter and this playlist through its field, then
        // the choice is saved to preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (indicatorMessage != null && indicatorMessage.length() > 0) {
            showToast(indicatorMessage);
        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // Repeat-one shows its own icon; repeat-all and off share the repeat icon and differ
            // only in tint, accent for all and muted for off. The second color filter on
            // repeat-all replaces the first.
            switch (mode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both OK and Cancel, so callers switch on the button;
        // dismissing with back or outside the dialog calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the player is bound and holds a playlist that isSameAs reports equal to
        // this screen's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean state) {
        // The pause button is shown only while playing this screen's playlist; the two buttons are
        // always shown one at a time.
        boolean showPause = state && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so it is still saved and
        // compared correctly.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyTheme(int bodyTextColor) {

        // -1 takes the body text color from the toolbar theme; when the theme attribute is
        // missing, accentColor keeps its previous value.
        if (bodyTextColor == -1) {
            int resIdStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resIdStyle != 0) {
                bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resIdStyle));
                accentColor = bodyTextColor;
            }
        } else {
            accentColor = bodyTextColor;
        }

        // The muted tint starts equal to the accent and becomes the theme's secondary text color
        // when the toolbar theme resolves.
        tintColor = accentColor;
        int resIdStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resIdStyle != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resIdStyle), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private SharedPreferences getPrefs() {
        // A preferences file shared by name, holding the shuffle and repeat modes; the scroll row
        // is kept separately in getPreferences, which belongs to this activity.
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Starts a SyncCacheTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        cacheTask = new SyncCacheTask();
        // Set before execute, because doInBackground reads the activity at once.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void refreshList() {
        // Before the list view exists nothing can be shown, so the call returns early.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, which keeps the scroll
        // position and listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442217));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // Scrolls back to the first fully visible row saved by savePlaybackState, or to the top
        // when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }


        // A launch-requested track plays only if the service is stopped or paused on another
        // playlist, so opening the screen never interrupts music already playing. Without a bound
        // service the request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play fires only when the service is stopped, or is paused on another
                // playlist.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist from resources instead.
        Intent loadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.LOAD", null, this, Audio442217_PlaylistManager.class);
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442217_playlist.json");
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442217_PlaylistManager.class);
        // Builds an empty playlist carrying the path, saved modes and owner class, then gives it
        // to the manager, which fills it from the resource arrays passed below and saves it
        // afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442217/playlist_867437_245788_442217";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio442217_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442217_track_files);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442217_track_titles);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442217_track_descriptions);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442217_track_types);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442217_playlist.json");
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The refresh spinner stays until the receiver gets PLAYLIST_EXPANDED or an expansion
        // error.
        showRefreshing();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.SAVE", null, this, Audio442217_PlaylistManager.class);
        saveIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442217_playlist.json");
        // The manager reads the playlist from its static field, so it is set before the SAVE
        // intent is sent.
        Audio442217_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void playTrack(int index) {
    	if (playlist != null) {
    		// The playlist's current row moves even when the service is unbound, so the next Play
    		// starts here.
    		playlist.setCurrentIndex(index);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    	// Without an adapter item or a bound service nothing starts.
    	if (item == null || audioService == null) {
    		return;
    	}

    	audioService.setPlaylist(playlist);
        // startIndex 0 and auto-play off here, while the intent names the row, so the service
        // starts at the row given by TRACK_INDEX.
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);

        startService(intent);
    	// Clearing the cached title view makes updatePlayerUi replace the title with the service's
    	// now-playing text, because it treats a null view as stale.
    	titleView = null;

        // When the player is not yet bound, the play intent is also bound so the screen connects
        // and redraws in onServiceConnected.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    void stopBlinking() {
        // Acts only once the time label has been found; the label is always left visible.
        if (blinkScheduler != null && currentTimeView != null) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayerUi() {

        // The seek bar is looked up on every call, which also restores the reference that onStop
        // cleared.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so progress values from the service
                    // and from the user's drag are in the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the now-playing text only when no view is cached,
                    // no title was set, or it still reads no_track, so an error message set by the
                    // receiver is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    position = audioService.getDuration();
                    text = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updates while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call; dragging seeks only when the player is
                // on this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar bar) {

                    }

                    public void onStopTrackingTouch(SeekBar bar) {

                    }

                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no player for this playlist the bar is disabled and reset, the title reads
                // no_track, and the rows are redrawn to drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaybackState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int listIndex = -1;
        if (layoutManager != null) {
            // Saves the first fully visible row; -1, when no row is fully visible, becomes 0.
            // Without a layout manager nothing is saved.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
        } else {
            return;
        }

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void showToast(String text) {
    	if (text == null || text.length() == 0) {
    		return;
    	}
    	// One Toast is reused, so quickly toggling shuffle or repeat replaces the message instead
    	// of queueing several.
    	if (toast == null) {
    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	}
    	if (toast != null) {
    		toast.setText(text);
    		toast.show();
    	}
    }

    private void showRefreshing() {
        // Expands the refresh entry when the menu exists; otherwise progressWhenReady remembers
        // the request for onCreateOptionsMenu.
        boolean showSpinner = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showSpinner = false;
        }
        progressWhenReady = showSpinner;
    }

    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears the remembered request too, so a menu created later does not show progress.
        progressWhenReady = false;
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing when either the service or the loaded playlist is missing; a service
        // without a playlist simply receives the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object than this screen's playlist but the
                // same list as the loaded one, the loaded copy takes over the service's current
                // row. A service with no playlist on this list keeps its own and returns here
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is checked against its current item; when they
                    // disagree, the item is looked up in the loaded list by identity and then by
                    // URI. For example a track at row 4 that moved to row 2 after a refresh is
                    // found by URI at row 2.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = loadedPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A row not found leaves the loaded playlist's own current row unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded list takes over the player's state, so the rows show the correct
                // playing or paused marker.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * screen's playlist and is handed to the player, a failed load triggers an expansion, and
     * errors end the refresh spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service counts as on this
                // screen when it has no playlist or holds one equal to the old one.
                boolean isCurrent = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;

                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist loadedPlaylist = Audio442217_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The modes saved in preferences override whatever modes the loaded file
                    // carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the loaded playlist back through the manager after it has been
                    // adopted.
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    // A player paused on this list starts the blinking time again, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                    }
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from resources, which ends in
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isCurrent = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;

                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist loadedPlaylist = Audio442217_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Same steps as a load, except that the list is not saved here because the
                    // expand request asked the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshing();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the exact name of a PlaylistStatus constant; an unknown name
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only a failed expansion ends the refresh spinner; load and save
                            // errors leave the screen as it is.
                            hideRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
