/*
 * Runs an audio playlist screen: a RecyclerView of tracks, play, pause, previous and next buttons,
 * a seek bar with elapsed and total times, and shuffle and repeat indicators. In onStart it binds
 * to the playback service and the cache service and registers three local broadcast receivers, and
 * onStop undoes all of these. The playlist is either built straight from resource arrays or
 * obtained from the playlist manager service, which loads, expands and saves a JSON file and
 * answers with broadcasts that PlaylistManagerReceiver turns back into the playlist field. Shuffle
 * and repeat modes persist in shared preferences and are reapplied to every playlist the activity
 * adopts. Row context menus lead to a track-info dialog filled by background tasks, to setting a
 * ringtone, notification or alarm sound behind a write-settings then storage-permission chain, and
 * to sharing and cache actions.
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

public class Audio442327 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Saved instance state keys
	private static final String LIST_INDEX = "listIndex";
	/**
	 * PLAYER_STATE and CURRENT_TRACK, like LIST_INDEX, are written by savePlaybackState to the
	 * activity's own getPreferences file rather than to the instance-state bundle; refreshList
	 * reads LIST_INDEX back to restore the list's scroll position.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Name of the shared preferences file returned by getPrefs, which holds the shuffle and repeat
	 * modes; it is separate from the getPreferences(MODE_PRIVATE) file that stores the scroll
	 * position.
	 */
	private static final String AUDIO_PREFS = "com.jalvomex.nadadering.mobilelegends.AudioActivity";

	// Pending permission type constants
	private static final int NO_PENDING_PERMISSION = -1;
	/**
	 * Each pending type is also the request code given to requestPermissions, so
	 * onRequestPermissionsResult switches on these same values. The write-settings value 50 is
	 * used instead as the startActivityForResult request code and is matched in onActivityResult.
	 */
	private static final int PENDING_PERMISSION_RINGTONE = 1;
	private static final int PENDING_PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int PENDING_PERMISSION_ALARM_SOUND = 3;
	private static final int PENDING_PERMISSION_WRITE_SETTINGS = 50;

	// Dialog IDs
	private static final int DIALOG_PROGRESS = 3, DIALOG_TRACK_INFO = 2;

	// Playlist preferences keys
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Both keys store an enum name() string; getRepeatMode and getPlaylistMode parse it back with
	 * valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static boolean initialFlag = true;
	/**
	 * Shared by every instance of this activity and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

	// Member data
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 means the label resource has not been resolved yet; onCreate fills it from ColorUtils,
	 * and both share paths use it for their fallback text.
	 */
	int labelResourceId = -1;
	/**
	 * The pending type and track are always set and cleared together; they carry a sound request
	 * across the rationale dialog, the system permission prompt and the write-settings screen, and
	 * -1 for the track means nothing is pending.
	 */
	private int pendingPermissionType = NO_PENDING_PERMISSION;
	private int pendingPermissionTrack = -1;
	private Playlist playlist;
	private PlayerType playbackSource = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * applyThemeColors replaces accentColor unless it receives -1 and finds no toolbar theme; it
	 * always derives tintColor from accentColor, so this starting value only lasts until that
	 * first call.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the most recently started sync task; onStop cancels it so its onPostExecute does not
	 * touch the list after the activity stops.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean activityPaused;
	private View trackInfoView;
	/**
	 * The track-info fields hold what DIALOG_TRACK_INFO displays. showTrackInfo and showItemInfo
	 * write them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them
	 * across recreation so a dialog that was showing comes back with the same text and scroll
	 * position.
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
	 * Stays null until onCreateOptionsMenu finds the refresh item, and only when needRefresh is
	 * set; the refresh animation methods do nothing to the menu while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * needRefresh decides whether the refresh menu item is kept. refreshInProgress records an
	 * animation requested before the menu existed, so onCreateOptionsMenu can start it later.
	 * playlistExpandable selects the manager-backed load, expand and save path over the
	 * resource-built playlist.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private boolean refreshInProgress;
	/**
	 * pendingTrackItem is the item whose info is being fetched and is saved as a parcelable, so a
	 * recreated activity can fetch it again. pendingTask is the running fetch, cancelled when the
	 * progress dialog is cancelled or the activity is destroyed.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * The last metadata text seen, compared by hasNewMetadata and kept in the instance state;
	 * volatile makes a write from one thread visible to reads on another.
	 */
	volatile String lastHtml;

	// Service binding
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound becomes true only when the connection callback fires. serviceBinding is set as
	 * soon as a bind is requested, so onStart does not bind a second time while the first bind is
	 * still pending; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * These feature switches decide which context-menu entries are added and whether share appears
	 * as a toolbar action; every one is initialised to true and nothing here changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Flips on each blink tick, so the elapsed time alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity object is constructed, which happens on the main thread, so
	 * runnables posted to it run on the UI thread. showTrackInfo depends on this to touch dialogs
	 * from task callbacks.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private CacheBinding trackLoader;

	private int rotation = -1;
	// Track to play automatically once the playlist and service are ready
	private int autoPlayIndex = -1;
	/**
	 * pendingAutoPlay asks for track 0 when no explicit index was given. Both it and autoPlayIndex
	 * are consumed by whichever of refreshList or the player connection first has both a playlist
	 * and a bound service.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Receives the bound playback service, brings the activity's playlist and the service's
	 * playlist into line, and runs any auto-play that was waiting for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference whose get() can yield null, which is why the later
			// steps check audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Controls are refreshed first because isPlaybackActive, and with it the seek bar and
			// buttons, depends on audioService, which has only just been set.
			refreshControls();
			// onStop stops the blink, so on rebinding it is restarted here when the service is
			// still paused on this playlist.
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance, so the current index and player state shown in the list
					// are the ones actually playing. A different playlist in the service is left
					// alone.
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's copy of the same playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it is given this one without
					// auto-play, and the play controls then have something to act on.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit auto-play index starts only when the service is stopped, or is
				// paused on some other playlist. For example, with the service paused on this same
				// playlist nothing plays, yet the index is still cleared so a later refreshList
				// cannot start it.
				if (autoPlayIndex >= 0) {
					// As in the list refresh, auto-play never interrupts this playlist's playback.
					boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Run after the reconciliation because the adopted playlist and the service may now
			// report different modes than before.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy, so
			// code guarded only by a null check can still reach it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// As with the player connection, the binder hands over the service through
			// serviceReference.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache service is pointed at the shared cache file and this activity's cache file
			// is merged into it before the first sync, so row states reflect both.
			cacheService.useCache("audio_cache.dat");
			cacheService.mergeCache("Audio442327_cache.dat");
			// Syncing is started here because CacheSyncTask changes nothing while cacheService is
			// null.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The loader depends on the cache binding, so it is dropped together with it.
			trackLoader = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Runs on each blink tick: it toggles the elapsed-time view between visible and
			// invisible. resetBlinkState stops the timer and forces the view back to visible.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second for the position and mirrors it into the seek bar and
	 * elapsed time. It reposts itself only while the service reports playing, so pausing or
	 * stopping ends the loop and refreshControls starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int pos;
				if (seekBar != null) {
					pos = audioService.getCurrentPosition();
					// A position of -1 is shown as 0:00 in the elapsed time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from a playlist item. A title is followed by whichever of artist, year and
	 * album are non-empty, in brackets: for title "Song", artist "A", an empty year and album "B"
	 * the text is "Song (A, B)". An item with a web uri gets a space and the uri appended. Without
	 * a title only the uri is used. The result is always passed through the listening_to string
	 * resource.
	 */
	private String buildTrackTitle(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				// This local takes the item's year, so the year fills the middle slot of the
				// bracket.
				String composer = item.year;
				String album = item.album;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				if (hasArtist || hasComposer || hasAlbum) {
					s = title + " (";
					if (hasArtist) {
						s += artist;
						if (hasComposer) {
							s += ", " + composer;
						}
						if (hasAlbum) {
							s += ", " + album;
						}
					}
					else if (hasComposer) {
						s += composer;
						if (hasAlbum) {
							s += ", " + album;
						}
					}
					else if (hasAlbum) {
						s += album;
					}
					s += ")";
				}
				else {
					s = title;
				}
				if (item.hasWebUri()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Starts setting a track as ringtone, notification or alarm sound once external-storage write
	 * permission is available. Without the permission it either shows a rationale dialog or asks
	 * directly, using the pending type as the request code, and onRequestPermissionsResult
	 * finishes the job. With the permission it maps the pending type to a RingtoneManager type and
	 * starts at once.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		boolean hasPermission = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE");
			// The rationale dialog's OK requests the permission. Its Cancel button goes through
			// the same click listener, whose default branch drops the pending request, and back or
			// outside-tap reaches the cancel listener, which does the same.
			if (shouldShowRationale) {
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio442327.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingPermissionType);
								break;
							}
							default: {
								pendingPermissionType = NO_PENDING_PERMISSION;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = NO_PENDING_PERMISSION;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						callback, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
		}
		else {
			int soundType;
			switch (type) {
				case PENDING_PERMISSION_RINGTONE: {
					soundType = RingtoneManager.TYPE_RINGTONE;
					startSetRingtone(trackIndex, soundType);
					break;
				}
				case PENDING_PERMISSION_NOTIFICATION_SOUND: {
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					startSetRingtone(trackIndex, soundType);
					break;
				}
				case PENDING_PERMISSION_ALARM_SOUND: {
					soundType = RingtoneManager.TYPE_ALARM;
					startSetRingtone(trackIndex, soundType);
					break;
				}
				// An unknown type sets nothing, but the pending request is still cleared below.
				default: {
					break;
				}
			}
			pendingPermissionType = NO_PENDING_PERMISSION;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is passed
	 * through as the load's maximum age: onCreate gives 0 while a track-info dialog is being
	 * restored and one day otherwise. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		// Start the service to load a playlist
		Intent serviceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.action.LOAD",
				null, this, Audio442327_PlaylistManager.class);
		String filename = "Audio442327_playlist.json";
		serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
		serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Completion path for the info tasks. The pending fields are cleared at once so that a later
	 * cancel of the progress dialog does not cancel a task that has already finished. The dialog
	 * work is posted to the main-thread handler, so this method can be called from a task
	 * callback.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					// TrackMetadata.empty() is compared by identity, so only that exact shared
					// instance, or null, selects the plain-title branch.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String eol = System.getProperty("line.separator");

						// When the stream reports a song title, the dialog title becomes the item
						// title, a blank line, then the song title; otherwise it is just the item
						// title.
						trackInfoTitle = metadata.getSongTitle().length() > 0 ?
								item.title + eol + eol + metadata.getSongTitle()
								: item.title;

						// A non-zero status is shown as online, zero as offline.
						trackInfoShoutcast = getString(metadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ eol +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
								+ eol +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ eol +
								getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ eol +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are blanked because stream metadata does not supply
					// them; onPrepareDialog hides any section whose text is empty.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewMetadata(item.uri);
				}
			});
		}
	}

	// Shows the track info dialog with the details stored in the audio item
	private void showItemInfo(AudioItem item) {
		removeDialog(DIALOG_PROGRESS);
		trackInfoTitle = item.title;
		trackInfoArtist = item.artist;
		trackInfoAlbum = item.album;
		// Year and shoutcast text are blanked so onPrepareDialog hides those sections for an item
		// described only by its own fields.
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with the accent colour. SEQUENTIAL and
	 * any other mode reset the plain shuffle icon with the secondary tint, so the accent colour
	 * marks the mode as on.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SHUFFLE: {
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * persists the mode and shows an optional toast. Turning shuffle on shuffles the activity's
	 * list first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;

				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist != null) {
						// The service copy is shuffled only if its order differs from the
						// activity's list. When both are the same object, the shuffle above
						// already reordered it, and hasSameOrder keeps it from being shuffled a
						// second time.
						if (!servicePlaylist.hasSameOrder(playlist)) {
							servicePlaylist.shuffle();
						}
					}
					else {
						// The activity doesn't have a playlist at this point
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(mode);

		// Persist shuffle setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit() writes synchronously, so the mode is on disk before any later
				// getPlaylistMode read.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon with the secondary tint. ONE_TRACK switches
	 * to the repeat-one icon and ALL_TRACKS keeps the plain icon, and both are tinted with the
	 * accent colour, so the accent marks repeat as active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// This accent filter is set last, so it is the one in effect for ALL_TRACKS.
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service gets the mode first so the current playback honours it, then the activity's
	 * playlist, the icon and the persisted preference follow, mirroring setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Persist the repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share okListener, so that listener has to tell them apart by the which
	 * argument. cancelListener covers back and outside-tap dismissals, which deliver no button
	 * click.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service is playing this activity's playlist, so playback of another playlist leaves
	 * play visible. Each view is looked up once and then kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show;

		show = playing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * cache service's path for that name; CacheSyncTask passes each item's uri here.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * True for any non-null text that differs from lastHtml. With lastHtml still null, any
	 * non-null text counts as new; a null argument never does.
	 */
	private boolean hasNewMetadata(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen.
	 * Returning from that screen with request code 50 lands in onActivityResult, which continues
	 * through setSoundWithPermission if the permission is now granted; declining drops the pending
	 * request.
	 */
	private void requestWriteSettingsThenSet(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
						startActivityForResult(intent, PENDING_PERMISSION_WRITE_SETTINGS);
						break;
					}
					default: {
						pendingPermissionType = NO_PENDING_PERMISSION;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = NO_PENDING_PERMISSION;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	// Hands the new playlist to the service, keeping the current track position where possible
	private void adjustAudioServicePlaylist(Playlist newPlaylist) {
		// Callers assign the new playlist to the playlist field before calling, so the matches
		// check below compares the service's playlist with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// The service is playing an unrelated playlist, so the method returns without
					// handing it the new list.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// If the service playlist's index no longer points at the service's current
					// item, the current item is looked up in the new list, first by item and then
					// by uri. For example, a track playing at index 3 that sits at index 5 in the
					// new list leaves the new list's current index at 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the live player state, so rows can show playing or paused
				// status straight away.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty text is ignored. The toast is created once with empty text and then reused
	 * through setText.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Colours the music controls from the toolbar's text colour. -1 means no colour is known yet,
	 * so the colour is taken from the toolbar theme attribute if the theme defines one. The accent
	 * colour goes to play, pause, previous, next, title and times; the secondary tint goes to the
	 * shuffle and repeat indicators, which updateShuffleIcon and updateRepeatIcon later recolour
	 * by mode.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		// Determine the accent color
		if (toolbarTextColor == -1) {
			int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResource != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
				accentColor = toolbarTextColor;
			}
		}
		else {
			accentColor = toolbarTextColor;
		}
		tintColor = accentColor;
		int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResource != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResource), accentColor);
		}

		// Music controls colors
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, not a live stream, and telephony present when a ringtone is requested. Only then is
	 * SetRingtoneService started with the item, the playlist's folder and the type, and each
	 * failed check shows a long toast instead.
	 */
	private void startSetRingtone(int i, int type) {

		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(i) ?
						playlist.getItem(i) : null;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						// Cannot set live stream as ringtone, notification sound or alarm sound
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Cannot set ringtone on Wifi-Only devices
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						setRingtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(setRingtoneIntent);
					}
				}
				else {
					// Could not get selected item
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				// There is no playlist
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			// The external storage is not mounted
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receives the playlist manager's broadcasts. A loaded or expanded playlist replaces the
	 * activity's playlist, gets the persisted repeat and shuffle modes, is reconciled with the
	 * service and is shown; a load that found nothing triggers an expand, and an expand error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// A playlist has been loaded from persistent storage
				boolean audioFilesPlaying = (audioService != null &&
						(audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				final Playlist loaded = Audio442327_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// Restore the user's repeat and shuffle modes on the loaded playlist
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					adjustAudioServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Saving right after loading rewrites the file from the adopted list, which
					// now carries the current modes and index.
					savePlaylist();
					if (audioFilesPlaying) {
						// audioService is known to be non-null here, because audioFilesPlaying can
						// only be true when it is.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// Start blinking the current time
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No playlist was loaded so ask for a new playlist via Expand
				expandPlaylist();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// An expanded playlist has been prepared
				boolean audioFilesPlaying = (audioService != null &&
						(audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				final Playlist expanded = Audio442327_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					// Restore the user's repeat and shuffle modes on the expanded playlist
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					adjustAudioServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (audioFilesPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// The playlist has been saved
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status text is not one of the
					// PlaylistStatus names.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							// There was an error expanding the playlist
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Looks the view up on first use and keeps it; onStop does not clear this one.
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	// Brings the cache state of the playlist's items in line with the files and the playback
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio442327 activity;

		/**
		 * Runs on a worker thread and returns whether any cache state changed, so onPostExecute
		 * redraws the list only when needed. With the playback service bound it also marks the
		 * current track's playing, streaming or paused state and queues downloads; without it only
		 * the cached flags are checked against the files.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist tracks = activity.playlist;
			boolean updated = false;

			if (tracks != null && activity.cacheService != null) {

				boolean cacheEnabled = CacheSettings.isCacheEnabled();

				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean serviceIsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, the comparison target is an empty
					// item, so the current-track handling below applies only when the service
					// plays this list.
					AudioItem current = serviceIsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);
							if (activity.cacheService.contains(uri)) {
								// This audio item may be in the cache
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// For example, a row flagged cached whose file is gone, or any
								// cached row while caching is disabled, has its flag cleared. A
								// DOWNLOADED row that is not flagged becomes cached if its file
								// exists, and NONE if it does not.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(uri))) {
										// It shouldn't be in the cache any more
										activity.cacheService.setCached(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, rows still QUEUED are queued again, as
								// long as they are cacheable and not live.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!serviceIsPlaylist || !isCurrent)) {
									// A row still marked playing or streaming that is no longer
									// the service's current track is reset to STOPPED.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// Handle the playing item
							if (serviceIsPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setState(uri, activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else {
									// A current track that is neither playing nor paused, such as
									// one that is stopped or preparing, keeps its state, and the
									// continue skips the updated flag.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.contains(uri)) {
								// This audio item may be in the cache
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The branch without a playback service does only the cached-flag
								// reconciliation; the continue statements skip rows that are
								// already consistent, so updated stays false for them.
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
										continue;
									}
									// It shouldn't be in the cache any more
									activity.cacheService.setCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// A cancelled task, such as one cancelled in onStop, leaves the list alone even if it
			// changed states.
			if (!isCancelled() && updated && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Looks the view up on first use and keeps it; the blink timer toggles the same view.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Mirrors the playback service's broadcasts into the controls, title and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback of another screen's playlist does not disturb these controls.
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException, or NullPointerException for a missing
				// extra, if the state text is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(s)) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetBlinkState();
						// The title is blanked on stop unless it already shows the no_track text,
						// so a stopped player shows an empty title rather than the last track.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshControls();
						updatePlayPauseButtons(true);
						resetBlinkState();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlinkState();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					default: {
						break;
					}
				}
				// Update the list as well
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text shows no_track. Non-empty text that arrives while the
				// service is stopped is blanked, unless no_track is currently shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Show error message
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * statusText mirrors whatever title is shown; it is saved in the instance state and compared
	 * with no_track by refreshControls and the receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as an adapter's no-position value, are ignored.
		if (position < 0) {
			return;
		}
		// Play the selected track
		playTrack(position);
		// Log play event
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's item ID is the row position and its group ID selects the action; these
		// group numbers must match onContextItemSelected. The info entry needs a real item, and
		// the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				int groupId = 6;
				menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			int groupId = 1;
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
			}
			groupId = 2;
			if (notificationEnabled) {
				menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
			}
			groupId = 3;
			if (alarmEnabled) {
				menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			groupId = 4;
			if (shareEnabled) {
				menu.add(groupId, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442327_activity_title);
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
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PENDING_PERMISSION_WRITE_SETTINGS: {
				// Back from the write-settings screen: with the permission now granted, a complete
				// pending request continues through setSoundWithPermission; otherwise it is
				// dropped. Other request codes fall through to super unchanged.
				if (canWriteSettings()) {
					// The setSoundWithPermission call will recheck WRITE_EXTERNAL_STORAGE permission
					if (pendingPermissionType != NO_PENDING_PERMISSION
							&& pendingPermissionTrack != -1) {
						// There is a pending ringtone to set
						setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = NO_PENDING_PERMISSION;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands the service this playlist and asks it to play the
	 * current index. Previous and next are delegated to the service while it plays this playlist,
	 * and otherwise only move the playlist's index locally. The indicators toggle shuffle and
	 * cycle repeat.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service takes this playlist before the play intent is sent, so the index
					// below refers to this list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					// Log play button use
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Start the service to pause playback
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Start the service to stop playback
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaybackActive()) {
					// Start the service to play the previous track
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				} else {
					// With no playback of this list, previous and next only move the highlighted
					// current track and redraw the rows; nothing starts playing.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// There is no playlist
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					// Start the service to play the next track
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// There is no playlist
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
				// own toast.
				switch (currentRepeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID carries the row position; -1 means the item did not come from a row, so it
		// goes to super.
		int position = item.getItemId();
		if (position != -1) {
			Intent intent;
			AudioItem audioItem;
			boolean ok;
			int groupId;
			groupId = item.getGroupId();
			// Group IDs must match those added in onCreateContextMenu: 6 info, 1 ringtone, 2
			// notification, 3 alarm, 4 share. The item ID carries the playlist position.
			if (groupId == 6) {
				// Show track info
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						// The item is only stored here; onPrepareDialog for DIALOG_PROGRESS reads
						// it and starts the matching fetch task.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
			}
			else {
				switch (groupId) {
					case 1: {
						// Set ringtone
						if (ringtoneEnabled) {
							// Setting a sound needs the system write-settings permission first,
							// then external-storage permission; requestWriteSettingsThenSet leads
							// back into setSoundWithPermission after the settings screen.
							if (canWriteSettings()) {
								setSoundWithPermission(PENDING_PERMISSION_RINGTONE, position);
							}
							else {
								// Request permission to change system settings
								requestWriteSettingsThenSet(PENDING_PERMISSION_RINGTONE, position);
							}
						}
						break;
					}
					case 2: {
						// Set notification sound
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(PENDING_PERMISSION_NOTIFICATION_SOUND, position);
							}
							else {
								// Request permission to change system settings
								requestWriteSettingsThenSet(PENDING_PERMISSION_NOTIFICATION_SOUND, position);
							}
						}
						break;
					}
					case 3: {
						// Set alarm sound
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(PENDING_PERMISSION_ALARM_SOUND, position);
							} else {
								// Request permission to change system settings
								requestWriteSettingsThenSet(PENDING_PERMISSION_ALARM_SOUND, position);
							}
						}
						break;
					}
					case 4: {
						// Share the song
						if (shareEnabled) {
							intent = null;
							if (playlist != null) {
								audioItem = playlist.getItem(position);
								if (audioItem != null) {
									// The share text comes from buildTrackTitle, with the
									// label-based listening_to text used if that comes back empty.
									String shareText = buildTrackTitle(audioItem);
									if (shareText.length() == 0) {
										shareText = getString(R.string.listening_to,
												ColorUtils.getLabel(this, labelResourceId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								// There is no playlist
								Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					}
					default: {
						switch (groupId) {
							// Groups 11 to 19 are cache and playback actions for a row. Those that
							// break out of this inner switch reach the logging step and return
							// true; the rest return true directly, and unknown groups go to super.
							case 11: {
								// Download the item to the cache and play it once it is available
								if (playlist != null) {
									audioItem = playlist.getItem(position);
									if (audioItem != null && audioItem.isCacheable()
											&& !audioItem.type.isLive()) {
										// Each PendingIntent gets its own request code, because
										// PendingIntents that differ only in extras would
										// otherwise match and reuse an earlier intent.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = this.playlist;
										String title = audioItem.title;
										Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
												position);
										playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
													currentPlaylist.id);
										}
										playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
												Audio442327_PlaylistManager.getPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
										}
										// The play intent carries the playlist ID, the manager
										// prefix and a pending load intent, so the service can
										// obtain the playlist when the download finishes and
										// starts playback.
										Intent loadIntent = Audio442327_PlaylistManager.buildLoadIntent(this,
												"Audio442327_playlist.json");
										playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
												playIntent, 0);
										if (playPendingIntent != null) {
											// With the cache service bound, the download is
											// requested directly; otherwise the service is started
											// with a DOWNLOAD intent carrying the uri, the
											// auto-play flag and the pending play intent.
											if (cacheService != null) {
												cacheService.download(audioItem.uri, false, true, playPendingIntent);
											}
											else {
												Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(), AudioCacheService.class);
												downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
														audioItem.uri);
												downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
														true);
												downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
														playPendingIntent);
												startService(downloadIntent);
											}
											break;
										}
										// Reached only if the pending play intent could not be
										// created.
										Toast.makeText(this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								return true;
							}
							case 12: {
								// Add an item to the cache
								if (playlist != null) {
									audioItem = playlist.getItem(position);
									// Only downloadable tracks that are not live streams can be cached
									if (audioItem != null && audioItem.isCacheable()
											&& !audioItem.type.isLive()) {
										// Queues the download through the bound service when there
										// is one, otherwise starts the cache service with a
										// DOWNLOAD intent and auto-play off.
										if (cacheService != null) {
											cacheService.queueDownload(audioItem.uri);
											return true;
										}
										Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										String location = audioItem.uri;
										cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", location);
										boolean autoPlay = false;
										cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", autoPlay);
										startService(cacheIntent);
										return true;
									}
								}
								return true;
							}
							case 13: {
								// Cancel the download of an item
								ok = playlist != null && cacheService != null;
								if (ok) {
									audioItem = playlist.getItem(position);
									ok = audioItem != null;
									if (ok) {
										cacheService.cancelDownload(audioItem.uri);
										return true;
									}
								}
								return true;
							}
							// Both groups play the row, then break out to the logging step.
							case 14:
							case 15: {
								// Play the selected track
								playTrack(position);
								break;
							}
							case 16: {
								// Pause the selected track if it is being played now
								ok = audioService != null
										&& playlist != null
										&& (playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrentIndex(position));
								if (ok) {
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									// Start the service to pause playback
									Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
											audioService.getClass());
									startService(pauseIntent);
								}
								return true;
							}
							case 17: {
								// Stop the selected track if it is being played now
								ok = audioService != null
										&& playlist != null
										&& (playlist.isSameAs(audioService.getPlaylist())
										&& playlist.isCurrentIndex(position));
								if (ok) {
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									// Start the service to stop playback
									Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
											audioService.getClass());
									startService(stopIntent);
								}
								return true;
							}
							case 18: {
								// Rewind the selected track to its start
								boolean handled = false;
								// For the service's current track it seeks to 0 and also stores 0
								// as the cache service's int value for the uri. For any other row
								// it only stores the 0, which needs the cache service. The rows
								// are redrawn when either happened.
								if (audioService != null && playlist != null) {
									if (playlist.isSameAs(audioService.getPlaylist())
											&& playlist.isCurrentIndex(position)) {
										audioService.startIndex = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (cacheService != null) {
											cacheService.setIntValue(playlist.getUri(position), 0);
										}
										handled = true;
									} else if (cacheService != null) {
										cacheService.setIntValue(playlist.getUri(position), 0);
										handled = true;
									}
									if (handled) {
										// Update the UI for the selected row
										RecyclerView.Adapter adapter = recycler.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
								return true;
							}
							case 19: {
								// Delete the selected track from cache
								ok = playlist != null;
								if (ok) {
									audioItem = playlist.getItem(position);
									ok = audioItem != null;
									if (ok) {
										// Deletes through the bound cache service when there is
										// one, otherwise starts the service with a DELETE intent
										// for the uri.
										if (cacheService != null) {
											cacheService.deleteFromCache(audioItem.uri);
											return true;
										}
										intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										String location = audioItem.uri;
										intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", location);
										startService(intent);
										return true;
									}
								}
								return true;
							}
							default: {
								return super.onContextItemSelected(item);
							}
						}
						// Log play event
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				} // switch
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen in order: the music controls, the button listeners, the list, state
		// restored from the bundle, the auto-play index on a fresh launch, and then the playlist,
		// which is built directly, loaded, or left to an operation already running in the manager.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up toolbar title
		int titleResourceId = R.string.Audio442327_activity_title;
		setToolbarTitle(titleResourceId);

		// Set up Play and Pause buttons
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated view keep the id from its own layout rather than take one
			// from the stub, and onToolbarSwatchReady later finds the controls by that id.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();

			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play Button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Pause Button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Previous Button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		// Next Button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// Shuffle Indicator
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		// Repeat Indicator
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Set up list
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
		// size, which saves a layout pass.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (labelResourceId == -1) {
			labelResourceId = ColorUtils.getLabelResId(this);
		}

		// Get state from the saved instance
		boolean needResume = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A restored dialog or an info fetch in progress means this recreation must bring the
			// track-info work back.
			needResume = showingTrackInfo || pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Determine which track to play automatically, if any
		Intent intent = getIntent();
		// A recreated activity has already had its auto-play track.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// With no manager operation running, an expandable playlist is loaded from the saved file,
		// and a fixed one is built straight from the resource arrays and shown at once.
		if (!Audio442327_PlaylistManager.isLoadingOrExpanding(this)) {
			// There is no expand or load operation in progress

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio442327_track_types,
					R.array.Audio442327_track_files);
			if (playlistExpandable) {
				// Show the progress bar menu item
				needRefresh = true;

				// Get playlist from storage
				long maxAge = 0;
				// The maximum age is 0 while a track-info dialog is being restored. Otherwise it
				// is one day.
				if (!showingTrackInfo && !needResume) {
					// Default max age is 1 day (24 hours) in milliseconds
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				requestPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio442327/playlist_867437_245788_442327";
				Playlist.PlaylistExpander resourceExpander = expander
						.fromResources(this,
								R.array.Audio442327_track_files,
								R.array.Audio442327_track_titles,
								R.array.Audio442327_track_descriptions,
								R.array.Audio442327_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander
						.build();
				refreshList();
			}
		} else {
			// There is a playlist expand or load in progress
			if (savedInstanceState == null) {
				// Only a fresh start works the flags out; a recreated activity keeps the values
				// restored from the bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio442327_track_types,
						R.array.Audio442327_track_files);
			}
			// An expand still running shows the refresh animation, deferred until the menu exists.
			if (Audio442327_PlaylistManager.isExpanding(this)) {
				// The PlaylistManager is still expanding the playlist so show the progress
				startRefreshAnimation();
			}
		}

		// Set volume control stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Screen orientation
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			// The display's current rotation is recorded here.
			rotation = defaultDisplay.getRotation();
		}

		// -1 makes applyThemeColors derive the colours from the toolbar theme until
		// onToolbarSwatchReady supplies a real colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PROGRESS: {
				// Show the progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							// Cancel the pending task
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK and on cancel means a recreation after
								// dismissal does not show the dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With share as an action it is always shown in the toolbar with the share icon; otherwise
		// it is removed. The refresh item is kept only when needRefresh, and a refresh requested
		// before the menu existed starts its animation here.
		boolean handleShareAsAction = shareAsAction;
		if (handleShareAsAction) {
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

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels an info fetch still running. The service reference is dropped, since unbinding
		// already happened in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode playlistMode;
		boolean handled = false;
		switch (item.getItemId()) {
			// The current track's row is scrolled to; with nothing playing, the no_current_track message.
			case R.id.goto_current_track: {
				// Scrolling needs the service to be playing or paused on this playlist; otherwise
				// the no_current_track toast is shown instead.
				if (isPlaybackActive() && !audioService.isStopped()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					handled = true;
					break;
				}
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Get a fresh playlist by loading the expander
				savePlaybackState();
				expandPlaylist();
				// Log event
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so super.onOptionsItemSelected is also
			// called for them.
			case R.id.shuffle_mode_on: {
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(playlistMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(playlistMode, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String trackName = "";
				// A prepared service supplies the share text from its now-playing text, unless
				// that is empty or no_track, followed by the current item's web uri. Without that,
				// the playlist's current item is used through buildTrackTitle, and the label-based
				// text is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasWebUri()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}
						trackName += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackName = buildTrackTitle(playlist.getCurrentItem());
				}

				if (trackName.length() == 0) {
					trackName = getString(R.string.listening_to,
							ColorUtils.getLabel(this, labelResourceId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);

				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					// Start the service to stop playback
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The first fully visible row and the playlist's current index and state are saved to
		// preferences each time the activity leaves the foreground.
		savePlaybackState();
		activityPaused = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The dialog is filled only while it should be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			// Each section (artist, album, year, shoutcast, description) shows its heading, rule
			// and text only when the text is non-empty, and is hidden with GONE otherwise.
			View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
			View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistLabelView != null) {
					artistLabelView.setVisibility(View.VISIBLE);
				}
				if (artistRuleView != null) {
					artistRuleView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistLabelView != null) {
					artistLabelView.setVisibility(View.GONE);
				}
				if (artistRuleView != null) {
					artistRuleView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
			View albumRuleView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumLabelView != null) {
					albumLabelView.setVisibility(View.VISIBLE);
				}
				if (albumRuleView != null) {
					albumRuleView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumLabelView != null) {
					albumLabelView.setVisibility(View.GONE);
				}
				if (albumRuleView != null) {
					albumRuleView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
			View yearRuleView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearLabelView != null) {
					yearLabelView.setVisibility(View.VISIBLE);
				}
				if (yearRuleView != null) {
					yearRuleView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearLabelView != null) {
					yearLabelView.setVisibility(View.GONE);
				}
				if (yearRuleView != null) {
					yearRuleView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastLabelView != null) {
					shoutcastLabelView.setVisibility(View.VISIBLE);
				}
				if (shoutcastRuleView != null) {
					shoutcastRuleView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastLabelView != null) {
					shoutcastLabelView.setVisibility(View.GONE);
				}
				if (shoutcastRuleView != null) {
					shoutcastRuleView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionLabelView != null) {
					descriptionLabelView.setVisibility(View.VISIBLE);
				}
				if (descriptionRuleView != null) {
					descriptionRuleView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog's views have been laid
						// out; trackInfoScrollY is the value restored from the saved state, or 0
						// for a new dialog.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionLabelView != null) {
					descriptionLabelView.setVisibility(View.GONE);
				}
				if (descriptionRuleView != null) {
					descriptionRuleView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			// Picks the fetch by item type: live streams use the metadata task, asset items read
			// their file descriptor, and any other item uses the stream info task. Every task
			// stores itself in pendingTask so the progress dialog can cancel it.
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio442327$19(this));
				}
				return;
			}

			if (item.type.isLive()) {
				// Metadata is fetched only when the uri differs from lastHtml; otherwise the info
				// is shown at once with empty metadata.
				if (hasNewMetadata(item.uri)) {
					pendingTrackItem = item;

					// Live streams offer Shoutcast metadata
					MetadataFetchTask task = new MetadataFetchTask(new Audio442327$16(this, item));
					pendingTask = task;
					task.execute(new String[]{item.uri});
				}
				else {
					showTrackInfo(item, TrackMetadata.empty());
				}
			}
			else {
				pendingTrackItem = item;

				TrackInfoCallback callback = new Audio442327$17(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					pendingTask = task;

					try {
						String path = item.uri;
						// A screen recreated before its playlist has loaded has no folder yet.
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
						// or empty folder uses the uri alone.
						String soundPathname = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(soundPathname)});
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio442327$18(this, item));
						}
					}
				}
				else {
					StreamInfoTask task = new StreamInfoTask(callback);
					pendingTask = task;
					task.execute(new String[]{item.uri});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		Playlist.RepeatMode currentRepeatMode;

		// Handle playlist menu
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Handle repeat menu
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				currentRepeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (currentRepeatMode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
		// The request code is the pending type given to requestPermissions. A grant starts the
		// matching sound type for the pending track, and the pending request is cleared afterwards
		// whatever the result, including codes handed to super.
		switch (code) {
			case PENDING_PERMISSION_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission to write the audio file has been granted
					startSetRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PENDING_PERMISSION_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission to write the audio file has been granted
					startSetRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PENDING_PERMISSION_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission to write the audio file has been granted
					startSetRingtone(pendingPermissionTrack,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(code, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = NO_PENDING_PERMISSION;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's stored status decides the next step: EXPANDED
		// expands again and SAVED reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio442327_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load the saved playlist
				long maxAge = DateUtils.DAY_IN_MILLIS;
				requestPlaylistLoad(maxAge);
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
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// field keeps its last value, which is saved only if it was read here.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			// The pending item is saved as a parcelable so onCreate can see that a fetch was
			// running and treat the recreation as a resume.
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(LAST_BAD7_HTML, lastHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get the player type to use
		playbackSource = PodcastPreferences.getPlayerType(this);

		// Bind to the audio playback service to provide user control
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so there is one registration per start.
		if (audioReceiver == null) {
			// Set up filter and receiver for playback updates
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
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects this shows the disabled state: zero times, the no_track title
		// and the play button.
		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when no manager save or expand is running, so a write does
		// not overlap one in progress.
		if (playlistExpandable
				&& !Audio442327_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist if an action isn't in progress
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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
		// The cached views are dropped, so the next refreshControls looks them up again; a null
		// trackTitleText also lets it take the title from the service.
		trackTitleText = null;
		seekBar = null;
		stopRefreshAnimation();
		// The player connection starts the blink again when playback is still paused.
		resetBlinkState();
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarTextColor) {

		// -1 means no swatch colour; otherwise the music controls' background matches the toolbar.
		if (statusBarColor != -1) {
			// Use the toolbar color as the background of the music controls
			this.toolbarColor = statusBarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Sets the current playlist index and starts playback of that track
	private void playTrack(int index) {
		// Set the current track index
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// Get the current AudioItem
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem audioItem = adapter != null ?
				(AudioItem) adapter.getItem(index)
				: null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// Start the service to play the current item
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing the cached title view makes the next refreshControls copy the title from
			// the service.
			trackTitleText = null;
			// Bind to the audio playback service if not already done
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshControls();
		}
	}

	private void expandPlaylist() {
		// Start PlaylistManager service to expand playlist
		Intent serviceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio442327_PlaylistManager.class);
		// The manager is first given a playlist built from an expander that carries only the path,
		// modes and owner; the resource-array IDs and file name travel as extras, and
		// SAVE_AFTER_EXPANDING asks the manager to write the result. Completion arrives as
		// PLAYLIST_EXPANDED or an ERROR broadcast.
		Playlist.PlaylistExpander plExpander = new Playlist.PlaylistExpander(this);
		plExpander.path = "Audio442327/playlist_867437_245788_442327";
		plExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		plExpander.shuffleMode = getPlaylistMode();
		plExpander.repeatMode = getRepeatMode();
		plExpander.ownerClassName = getClass().getName();
		Audio442327_PlaylistManager.setCurrentPlaylist(plExpander.build());
		serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio442327_track_files);
		serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio442327_track_titles);
		serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio442327_track_descriptions);
		serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio442327_track_types);
		serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
				"Audio442327_playlist.json");
		// Save the expanded playlist once it is ready
		serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// Start the animation
		startRefreshAnimation();
	}

	/**
	 * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync() {
		// Each call starts a new task and replaces the stored reference; a task started while the
		// cache service is unbound changes nothing and returns false.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * resyncs cache states, restores the saved scroll position, which defaults to row 0, and runs
	 * any auto-play that was waiting for the playlist.
	 */
	private void refreshList() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			// This is the very first time we were called
			recycler.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio442327));
		} else {
			// Just update the adapter's playlist
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			// Restore saved list index
			int index = sp.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null
				&& audioService != null) {
			// The same rule as in the player connection applies: play only when the service is
			// stopped, or paused on another playlist. The index is cleared either way.
			if (autoPlayIndex >= 0) {
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					// Start playing unless this playlist is already paused in the service
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// With no explicit index, track 0 plays only if pendingAutoPlay asked for it.
				if (!pendingAutoPlay) {
					return;
				}
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					// Start playing at the first track
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}

	}

	private SharedPreferences getPrefs() {
		// The file name is the AUDIO_PREFS constant, shared with any other context that opens the
		// same name.
		return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF when absent, and valueOf throws IllegalArgumentException for
	 * text that is not a RepeatMode name. The playlist, service and OFF fallbacks are reached only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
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
	 * Mirrors getRepeatMode: SEQUENTIAL when nothing is stored, and the playlist, service and
	 * SEQUENTIAL fallbacks only when there is no preferences object.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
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

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, index);
					if (playlist != null) {
						// The player state's enum name and the current index are stored alongside
						// the scroll position.
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds this activity's playlist, as judged by
	 * isSameAs.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// From API 23 changing system settings needs the write-settings special permission;
		// earlier versions always report true.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
		// means the device has none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// With the menu item available the action view is expanded now; otherwise
		// refreshInProgress defers the animation to onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			// Started once onCreateOptionsMenu provides the menu item
			refreshInProgress = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	// Refreshes the buttons and seek bar whenever the service binds,
	//  the activity starts or a playlist is loaded.
	private void refreshControls() {
		// The seek bar is looked up again on every call, since onStop clears it. When this
		// playlist is active the controls reflect the service; otherwise they are reset to the
		// idle state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaybackActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced from the service only when none has been shown yet or
					// the no_track text is showing, so an error or status message is kept.
					if (trackTitleText == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String time;
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					// Update the total time
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Polling is started only while playing; progressRunnable then keeps itself
					// going at one-second intervals.
					if (audioService.isPlaying()) {
						// Request position updates
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// If the user changes the position, set the seek position
						if (fromUser && audioService != null) {
							if (isPlaybackActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Service is unbound or this playlist is not being played
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			// Cancel blink
			resetBlinkState();
			// Update the list as well
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static current-playlist holder before the
	 * SAVE intent starts, because the intent itself carries only the file name; completion is
	 * announced with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.action.SAVE", null,
				this, Audio442327_PlaylistManager.class);
		String filename = "Audio442327_playlist.json";
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
		Audio442327_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the elapsed-time view has been looked up, since both stopping the timer
	 * and forcing visibility need it.
	 */
	void resetBlinkState() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Icons follow the persisted modes, so they stay correct after the playlist or the service
	 * changes.
	 */
	private void updateModeIndicators() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}
}
