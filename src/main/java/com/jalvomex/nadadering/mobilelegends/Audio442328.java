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
 * Main activity for playing audio files.
 */
public class Audio442328 extends AndromoActivity implements View.OnClickListener,
                                                   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Context menu groups
	private static final int CONTEXT_MENU_PLAY_IN_BACKGROUND_GROUP_ID = 11;
	/**
	 * Group ids select the action in onContextItemSelected, and each entry's item id is its
	 * playlist position. The four values under the items heading and the track-info value 6 are
	 * used as group ids too, and none of them equals any value from 11 to 19, so every action
	 * keeps its own switch case.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_INTO_CACHE_GROUP_ID = 12;
	private static final int CONTEXT_MENU_DELETE_FROM_CACHE_GROUP_ID = 13;
	private static final int CONTEXT_MENU_PLAY_FROM_CACHE_FOREGROUND_GROUP_ID = 14;
	private static final int CONTEXT_MENU_PLAY_FROM_CACHE_BACKGROUND_GROUP_ID = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
	private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
	private static final int CONTEXT_MENU_DISCARD_CACHE_GROUP_ID = 18;
	private static final int CONTEXT_MENU_REMOVE_FROM_CACHE_GROUP_ID = 19;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;

	// Context menu items
	private static final int CONTEXT_MENU_RINGTONE_ID = 1;
	/**
	 * Passed to menu.add as the group id, not the item id, in onCreateContextMenu, so
	 * onContextItemSelected matches them against getGroupId().
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
	private static final int CONTEXT_MENU_SHARE_ID = 4;

	/**
	 * Milliseconds between seek-bar refreshes; progressUpdater reposts itself with this delay only
	 * while the service reports that it is playing.
	 */
	private static final int UPDATE_PLAYER_INTERVAL = 1000;
	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * about the material parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Ids for the showDialog and onCreateDialog mechanism. The getting-info dialog is a spinner
	 * whose onPrepareDialog starts the metadata fetch; showTrackInfoDialog later removes it and
	 * shows the track-info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Each value is both the action chosen in the context menu and the request code given to
	 * requestPermissions, so onRequestPermissionsResult can map the answer back to a ringtone
	 * type. REQUEST_WRITE_SETTINGS is only used with startActivityForResult and onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_ALARM = 3;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Last light swatch color from onToolbarSwatchReady, used as the background of the player
	 * controls.
	 */
	private int toolbarColor;

	/**
	 * The playlist this screen shows. Once onServiceConnected finds the same playlist in the
	 * service, this field refers to the service's own instance, so index and order changes made
	 * here are seen by the player too.
	 */
	private Playlist playlist;
	/**
	 * Both are set by the service connections and stay null until bound; audioService is also
	 * cleared in onDestroy. Uses below guard against null, directly or through
	 * isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Most recent cache reconciliation task; onStop cancels it and clears the field.
	 */
	private CacheRefreshTask cacheTask;

	private View trackInfoView;
	/**
	 * Contents of the track-info dialog, written by fillTrackInfo and read by onPrepareDialog.
	 * They are saved in and restored from the instance state, so a dialog open during rotation
	 * comes back with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null while the spinner dialog waits. It is
	 * parcelled into the saved state so onCreate can tell that a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch, cancelled from the spinner's cancel listener and in onDestroy.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Compared with a live item's URI by hasNewHtml before stream metadata is fetched, and saved
	 * and restored with the instance state. Declared volatile, so a write from one thread is
	 * visible to reads on any other.
	 */
	volatile String lastErrorHtml;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so none is registered twice at once.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True when the playlist comes through Audio442328_PlaylistManager rather than from resources
	 * alone; it enables the refresh action, saving the playlist in onStop and reloading it in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once the service and the playlist are both available; consumed by
	 * onServiceConnected or refreshPlaylistView.
	 */
	private boolean autoPlayPending;

	// UI elements
	protected RecyclerView recyclerView;
	/**
	 * Used to save the first fully visible row and to scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Single Toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * Refresh action found in onCreateOptionsMenu; null before the menu exists or when refresh is
	 * not offered, in which case progress is deferred through progressRunning.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * progressRunning means refresh progress is wanted but no menu item was there to show it;
	 * onCreateOptionsMenu starts it once the item exists. refreshNeeded keeps the refresh action
	 * in the menu. Both survive rotation through the saved state.
	 */
	private boolean progressRunning;
	private boolean refreshNeeded;
	/**
	 * ARGB colors with alpha 0xDF; activeColor tints controls that are on and inactiveColor those
	 * that are off. applyThemeColors replaces both.
	 */
	private int activeColor = 0xDFFFFFFF; //default white
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * True from showing the info dialog until it is closed with OK or cancelled; saved so the
	 * dialog is restored after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * bindRequested stops onStart from binding again while a bind is in flight; onStop resets it
	 * together with serviceBound, but only when the connection had completed.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindRequested = false;

	/**
	 * All enabled here; each flag both adds its entry in onCreateContextMenu and allows its action
	 * in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share action is pinned to the toolbar with its icon; when false it is removed
	 * from the menu.
	 */
	private boolean showShareAction = true;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Visibility the next blink step gives the current-time label; each step flips it.
	 */
	private boolean labelVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it run there and may touch views.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Resource id of the label used when share text is empty; -1 until onCreate resolves it
	 * through ColorUtils.
	 */
	int labelResId = -1;
	/**
	 * Last text given to the track title, kept even when the view is missing so it can be saved
	 * and compared with the no-track placeholder.
	 */
	private String statusText;

	/**
	 * Action and playlist position of a ringtone request in progress, or -1 for none. Despite its
	 * name, pendingRingtoneType holds the row position; the ringtone type follows from the action.
	 * Both return to -1 when the request ends, is refused or is cancelled.
	 */
	private int pendingPermissionType = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Display rotation recorded in onCreate, or -1 when no display was returned.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; read only on a fresh
	 * start so rotation does not start playback again.
	 */
	private int autoPlayTrack = -1;

	// Cache service helper variables
	private boolean retainingConfig = false;
	private CacheBinding serviceHelper;

	/**
	 * Connection to the player. On connect it repaints the controls, restarts the pause blink,
	 * settles which playlist instance both sides use and consumes any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceReference; the checks that follow
			// allow for get() returning null.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Painted first from whatever the service holds, before the playlists are reconciled
			// below.
			refreshPlaybackUi();

			// If the user is listening to this playlist and is currently paused,
			// start blinking the current time text
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				// See if the audio service playlist is available
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A null or empty service playlist counts as absent and is replaced by ours; a
				// different non-empty one is left alone so other playback goes on.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Same playlist: use the copy held by the audio service
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance leaves one object for both sides, so the
						// current index the service moves is the one this list shows.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter is repointed at the same instance so its rows follow the
						// service's current track.
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The audio service has no playlist; set it to our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// The auto-play request is consumed and reset here, so a later reconnect does not
				// start playback again. An explicit track index takes precedence over the pending
				// flag, which starts track 0. As in the list refresh, the track starts only when the
				// service is stopped, or paused on another playlist.
				if (autoPlayTrack >= 0) {
					// Example: started with AutoPlayTrack 2 while the service is paused on another
					// playlist, track 2 starts; if it is paused on this playlist, playback is left
					// as it is, but the request is still cleared.
					final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Indicators follow the stored preferences, not the service, so they match the check
			// marks in onPrepareOptionsMenu.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; once connected it opens the cache files and reconciles row
	 * states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// useCache selects the general cache file before mergeCache folds in this screen's
			// file. startCacheSync runs last because its task does nothing while audioCacheService
			// is null.
			audioCacheService.useCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio442328_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The helper is dropped along with the connection.
			serviceHelper = null;
		}
	};

	/**
	 * Blink step: each run gives the current-time label the visibility in labelVisible and flips
	 * the flag, so starting from false the first run hides the label and the second shows it.
	 * stopTitleBlink leaves it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});
	/**
	 * Refreshes the seek bar and time label from the service and reposts itself only while the
	 * service is playing, so pausing ends the loop until refreshPlaybackUi starts it again.
	 * Example: at position 65000 the bar moves to 65000 and the label shows TimeFormatter's form
	 * of it; a position of -1 goes to setProgress, which clamps it into the bar's range, and the
	 * label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, UPDATE_PLAYER_INTERVAL);
					}
				}
			}
		}
	};

	/**
	 * True for a non-null string that differs from lastErrorHtml; while lastErrorHtml is null any
	 * non-null string counts as new. onPrepareDialog fetches live stream metadata only when this
	 * is true.
	 */
	private boolean hasNewHtml(final String html) {
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty name, then checks for the file at the path the
	 * service maps the name to, so a cache record whose file is gone fails here.
	 */
	private boolean hasValidCacheFile(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE hides the
	 * ringtone entry and blocks the ringtone action.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Starts an EXPAND request. The playlist built here, with the stored shuffle and repeat modes,
	 * is put into the manager's static slot before the service starts, together with the resource
	 * ids of the track arrays and the file the result is saved to. PlaylistManagerReceiver's
	 * PLAYLIST_EXPANDED branch takes up the reply and hides the progress shown at the end.
	 */
	private void expandPlaylist() {
		final Intent service = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442328_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio442328/playlist_867437_245788_442328";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio442328_PlaylistManager.setCurrentPlaylist(builder.build());
		service.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442328_track_files);
		service.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442328_track_titles);
		service.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442328_track_descriptions);
		service.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442328_track_types);
		service.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442328_playlist.json");
		service.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		showRefreshProgress();
	}

	/**
	 * Starts a CacheRefreshTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync() {
		// The task reads the playlist and both services through this reference from its worker
		// thread, so the reference is set before execute.
		cacheTask = new CacheRefreshTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls hand the new playlist to the same adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442328));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Row cache states are reconciled after the rows are bound to the new playlist.
		startCacheSync();

		// Restore the list view position in case screen was rotated
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				// Same auto-play rule as in onServiceConnected, applied here for the case where
				// the service connected before the playlist arrived; nothing happens while
				// audioService is null.
				if (autoPlayTrack >= 0) {
					final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes. It is separate from
	 * getPreferences, which keeps per-activity values such as the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Writes the first fully visible row, the player state and the current index.
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example on
	 * an empty list, and that is stored as 0. commit writes synchronously, so the values are on
	 * disk when it returns.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * True only when both sides exist and the service's playlist isSameAs this one; receivers and
	 * controls use it to tell this screen's playback from any other.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Publishes the playlist through the manager's static slot, then asks the manager to write it
	 * to the JSON file named below.
	 */
	private void savePlaylist() {
		final Intent service = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.action.SAVE", null, this, Audio442328_PlaylistManager.class);
		service.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442328_playlist.json");
		Audio442328_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	// Hands the new playlist to the audio service, keeping the current track if the service plays the same playlist
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();

				// matches is checked against the playlist field, which callers have already
				// pointed at newPlaylist. When the service plays some other playlist the method
				// returns and the service keeps it; when it is the same playlist with changed
				// contents, the service's current track is carried over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while its item is still the one playing;
					// otherwise the playing item is looked up in the new list, first as an item
					// and then by URI. Example: index -1 with the playing URI at row 4 of the new
					// list gives 4, which becomes the new current index; no match leaves -1 and
					// the index unchanged.
					int which = servicePlaylist.getCurrentIndex();
					if (which == -1 || !AudioItem.areSame(servicePlaylist.getItem(which), audioService.getCurrentItem())) {
						// Find the current track in the new playlist
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							which = newPlaylist.indexOf(current);
							if (which == -1) {
								// Find the same URL in this playlist
								which = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							which = -1;
						}
					}
					if (newPlaylist.isValidIndex(which)) {
						newPlaylist.setCurrentIndex(which);
					}
				}
				// The new list takes the service's playback state, so its rows show playing or
				// paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, which then simply takes the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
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
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442328_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Share is pinned to the toolbar with its icon when enabled, otherwise removed. Refresh stays
	 * only when refreshNeeded; if a refresh began before the menu existed, progressRunning
	 * restarts its progress now that the item is there.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Check marks follow the stored preferences, not the playlist's own fields.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				// Starts as off, so a mode not listed in the switch shows as off.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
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
	public boolean onOptionsItemSelected(final MenuItem item) {
		// handled stays false for the shuffle items and for the repeat items when there is no
		// playlist, so those reach super, whose answer decides the return value.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// Save the list index in case rotation occurs
				savePreferences();

				// Re-expand the playlist
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				// Scrolls only when the service plays this playlist and is not stopped; otherwise
				// a toast says there is no current track.
				if (isPlayingThisPlaylist() && !audioService.isStopped()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			// With no prepared player the local current item is described; otherwise the service's
			// now-playing text is used unless it is the no-track placeholder, followed by the
			// item's URI when that is a web address. An empty result falls back to the
			// listening-to text with the app label.
			case R.id.share: {
				String text = "";

				if (audioService == null || !audioService.isPrepared()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				} else {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasWebUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
				}

				final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.stop:
				// Stop is sent as a start command carrying the service's own stop action rather
				// than as a direct call.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The item id carries the playlist position and the group id carries the action, as set up in
	 * onCreateContextMenu. An id of -1 is not a track entry and goes to the base class, as
	 * does any unknown group.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		int requestId = -1;
		boolean notifyAdapter = false;

		final int groupId = item.getGroupId();
		switch (groupId) {

			// Ringtone sound
			case CONTEXT_MENU_RINGTONE_ID:
				// With write-settings access the storage-permission step follows at once; without
				// it the user is first sent to the write-settings screen. Either way the action
				// and row are kept in the pending fields.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_PERMISSION_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
					}
					return true;
				}
				break;

			// Notification sound
			case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_PERMISSION_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
					}
					return true;
				}
				break;

			// Alarm Sound
			case CONTEXT_MENU_ALARM_SOUND_ID:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_PERMISSION_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
					}
					return true;
				}
				break;

			// Share
			case CONTEXT_MENU_SHARE_ID:
				// Builds the share text for the chosen row, not for the track that is playing.
				if (shareMenuEnabled) {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			// Records the item and opens the spinner dialog; onPrepareDialog for that dialog
			// starts the fetch.
			case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			// Play (in background context menu)
			case CONTEXT_MENU_PLAY_IN_BACKGROUND_GROUP_ID:
				// Downloads the track and lets the cache service fire autoPlayIntent to play it.
				// Only cacheable, non-live items qualify; others break out of the switch.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {

						// A fresh request code per PendingIntent keeps each one distinct, since
						// PendingIntent matching ignores extras and would otherwise hand back an
						// earlier intent with its old extras.
						requestId = IdGenerator.next();

						final Playlist currentList = playlist;
						final String title = audioItem.title;

						intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

						if (currentList != null) {
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentList.id);
						}
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442328_PlaylistManager.getActionPrefix());

						// Set title right away so notifications may show it immediately
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
						}

						// Nested pending intent that lets the player reload this playlist from its
						// saved file.
						final Intent playlistLoadIntent = Audio442328_PlaylistManager.createLoadIntent(this, "Audio442328_playlist.json");
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

						// A null pending intent stops the action with a toast.
						final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise the same request,
						// with the autoplay flag and intent, goes out as a DOWNLOAD command.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						} else {
							final Intent service = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
							service.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
							service.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(service);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;

			// Download into cache context menu
			case CONTEXT_MENU_DOWNLOAD_INTO_CACHE_GROUP_ID:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						// Queued through the bound service, or sent as a DOWNLOAD command without
						// autoplay when unbound.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
							return true;
						}
						intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;

			case CONTEXT_MENU_DELETE_FROM_CACHE_GROUP_ID:
				// Cancels the download for the row's URI; this needs a bound cache service.
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case CONTEXT_MENU_PLAY_FROM_CACHE_FOREGROUND_GROUP_ID:
			// Both cache play variants start playback the same way as a tap on the row.
			case CONTEXT_MENU_PLAY_FROM_CACHE_BACKGROUND_GROUP_ID:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_PAUSE_GROUP_ID:
				// Pause and stop act only on the row the service is currently playing in this
				// playlist; any other row is ignored.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case CONTEXT_MENU_STOP_GROUP_ID:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case CONTEXT_MENU_DISCARD_CACHE_GROUP_ID:
				// Resets the cache service's integer value for the row's URI to 0; if this row is
				// the one playing, the player also seeks to 0. The rows are redrawn afterwards.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// Play back from the start
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setIntValue(playlist.getUri(position), 0);
						}
						notifyAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.setIntValue(playlist.getUri(position), 0);
						notifyAdapter = true;
					}
					if (notifyAdapter) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case CONTEXT_MENU_REMOVE_FROM_CACHE_GROUP_ID:
				// Deletes through the bound service, or sends a DELETE command when unbound.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.uri);
							return true;
						}
						intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Cases that break, such as a disabled action or a missing playlist, still report the item
		// as handled.
		return true;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position) {
		// Only a valid row gets entries. Track info needs the item itself and the ringtone entry
		// also needs telephony. Every entry's item id is the row position, which
		// onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {  // ensure this is a legit item
			final AudioItem item = playlist.getItem(position);
			// Set menu title
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set up menu items
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * LOAD request for the saved playlist file with the oldest acceptable age; callers pass one
	 * day, or 0 while a track-info dialog is being restored. The receiver handles the
	 * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
	 */
	private void requestPlaylistLoad(final long maxAgeMillis) {
		final Intent service = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.action.LOAD", null, this, Audio442328_PlaylistManager.class);
		service.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442328_playlist.json");
		service.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(service);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is ignored and access is checked again. If it is now
		// granted, the saved action and row go on to the storage-permission step; otherwise the
		// request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingRingtoneType != -1) {
					requestRingtonePermission(pendingPermissionType, pendingRingtoneType);
				}
			} else {
				pendingPermissionType = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Looked up on first use and kept for later calls; nothing is shown when the view is absent.
	 */
	private void setCurrentTimeText(final String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(final String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title can be saved and restored.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Leaves the label visible so stopping in the middle of a blink never leaves it hidden.
	 */
	void stopTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Repaints the controls from the service. The seek bar is looked up again on each call because
	 * onStop clears it. When this playlist is playing, the bar's maximum becomes the duration, the
	 * title is replaced only when empty or the placeholder, and the periodic updater starts;
	 * otherwise everything returns to the no-track state and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// Update the playing time indicator initially
					String label = null;
					// A real title already shown is kept; only a missing view, missing text or the
					// placeholder is replaced.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						label = audioService.getNowPlayingText();
						setTrackTitle(label);
					}
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						label = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						label = "0:00";
					}
					setCurrentTimeText(label);

					final int max = audioService.getDuration();
					label = "0:00";
					// A duration of -1 shows as 0:00.
					if (max != -1) {
						label = TimeFormatter.format(max);
					}
					setTotalTimeText(label);

					// Update the playing time indicator periodically
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, UPDATE_PLAYER_INTERVAL);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Handle changes made by the user moving the seek bar thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; calls to setProgress arrive with fromUser
						// false. While another playlist plays, only the label follows the thumb.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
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
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds 'title (artist, album, year)', leaving out empty parts and the brackets when all
	 * three are empty, then appends the URI for web items; without a title the URI alone is used.
	 * Example: title Intro, artist A, album B and no year give 'Intro (A, B)'; with only the album
	 * it is 'Intro (B)'. The result is always wrapped in the listening-to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				final String artist = item.artist;
				final String year = item.year;
				final String album = item.album;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}

				// For online items, include the URL
				if (item.hasWebUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * A themeColor of -1 takes the toolbar theme's text color, and keeps the previous activeColor
	 * when the theme attribute is missing. inactiveColor starts equal to activeColor and becomes
	 * the theme's secondary text color derived from it when the theme resolves. Transport buttons
	 * and labels get activeColor; shuffle and repeat get inactiveColor until their indicators are
	 * updated.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			final int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				final Context context = ThemeUtils.getThemedContext(this, res);
				themeColor = ThemeUtils.getTextColor(context);
				activeColor = themeColor;
			}
		} else {
			activeColor = themeColor;
		}
		inactiveColor = activeColor;

		final int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
			final Context context = ThemeUtils.getThemedContext(this, res);
			inactiveColor = ThemeUtils.getSecondaryTextColor(context, activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, a non-live item, and
	 * telephony when the type is TYPE_RINGTONE. Each failed check shows its own toast; passing all
	 * starts SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(final int position, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (!item.type.isLive()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
							startService(service);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						final String typeLabel = getTypeLabel(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String typeLabel = getTypeLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// If we're playing this playlist, hide play button, otherwise hide pause button
		final boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted and any other value throws
	 * IllegalArgumentException; the callers pass one of the three.
	 */
	private String getTypeLabel(final int type) {
		int resId = 0;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Stores the action and row, then asks for confirmation. OK opens the system write-settings
	 * screen for this package and the answer returns through onActivityResult; cancel, back or any
	 * other button clears the pending fields.
	 */
	private void requestWriteSettingsPermission(final int action, final int position) {
		pendingPermissionType = action;
		pendingRingtoneType = position;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingRingtoneType = -1;
						break;

					default:
						pendingPermissionType = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		// Reset after cancel
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingRingtoneType = -1;
			}
		};

		// Show a confirmation dialog to ensure the user grants permission
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Three outcomes: with storage permission already granted the action runs now; when a
	 * rationale is due a dialog asks first and requests on OK; otherwise the system request is
	 * made at once. The request code is the action, so onRequestPermissionsResult can pick the
	 * ringtone type and read the row from pendingRingtoneType.
	 */
	private void requestRingtonePermission(final int action, final int position) {
		pendingPermissionType = action;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when OK is clicked,
								// which still holds the action stored above.
								ActivityCompat.requestPermissions(Audio442328.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingRingtoneType = -1;
								break;

							default:
								pendingPermissionType = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				// Reset after cancel
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingRingtoneType = -1;
					}
				};

				// Show a confirmation dialog to ensure the user grants permission
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
			}

			// No explanation needed, request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					action);
			return;
		}

		// Permission has already been granted
		switch (action) {
			case REQUEST_PERMISSION_RINGTONE:
				startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_PERMISSION_NOTIFICATION:
				final int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				startSetRingtoneService(position, ringtoneType);
				break;

			case REQUEST_PERMISSION_ALARM:
				startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// The request is finished, so the pending fields are cleared.
		pendingPermissionType = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * One listener handles both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(final String text, final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		final Context context = this;
		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reuses one Toast, so quick toggles replace its text rather than queueing several toasts.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Reads the stored name, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException for
	 * a name that is not a constant. The fallbacks to the playlist, the service and SEQUENTIAL
	 * apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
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

	/**
	 * Sets the mode on the local playlist, shuffling it for SHUFFLE, then on the service's
	 * playlist, which is shuffled only if its order differs from the local one; when both share
	 * one instance it is therefore not shuffled twice. The mode is then stored and the indicator
	 * updated.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist ap = null;
		if (audioService != null) {
			ap = audioService.getPlaylist();
		}
		if (ap != null) {
			ap.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!ap.hasSameOrder(playlist)) {
						ap.shuffle();
					}
				} else {
					ap.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Write the new mode into the settings
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same lookup as getShuffleMode with OFF as the default; an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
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

	/**
	 * The service gets the mode through its setter and the local playlist through its field; the
	 * stored value is what the menu and indicator read later.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Write the new mode into the settings
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in inactiveColor, ALL_TRACKS the same icon in activeColor and
	 * ONE_TRACK the repeat-one icon in activeColor. In the ALL_TRACKS case the final
	 * setColorFilter call decides the tint that remains.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int imageResId = 0;
		int color = 0;

		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageResId = R.drawable.ic_repeat_black_24dp;
					color = inactiveColor;
					break;

				case ALL_TRACKS:
					imageResId = R.drawable.ic_repeat_black_24dp;
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				case ONE_TRACK:
					imageResId = R.drawable.ic_repeat_one_black_24dp;
					color = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setImageDrawable(getResources().getDrawable(imageResId));
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it activeColor; SEQUENTIAL sets the shuffle
	 * icon tinted inactiveColor.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		int color = 0;

		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SHUFFLE:
					color = activeColor;
					break;

				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Request codes are the ringtone actions; a grant starts the service for the row held in
		// pendingRingtoneType and a refusal does nothing. The pending fields are cleared in every
		// case, including codes passed on to super.
		switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_PERMISSION_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		// Non-expandable playlists skip all of this; a status other than EXPANDED or SAVED only
		// leads to AdHelper.refresh.
		super.onRestart();
		// On return to the activity, an expanded playlist is expanded again. A saved one is
		// requested with a maximum age of one day.
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Audio442328_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The index is set before the service gets the playlist so the play command and the list
	 * agree. The item comes from the adapter, and nothing happens without an item or a service.
	 * trackTitleView is dropped so the next title update finds the view again; if the player is
	 * not yet bound, the play intent also binds it and the connection callback repaints the
	 * controls.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			// Set the track index
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The controls stub is inflated before the buttons are looked up, since they live in its
		// layout.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio442328_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// Set the inflated ID to allow findViewById() calls to get views from the inflated layout
			stub.setInflatedId(View.NO_ID);

			final View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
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

		// The recycler view is used without a null check from here on, so the layout must contain
		// it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelResId == -1) {
			labelResId = ColorUtils.getLabelResId(this);
		}

		// Set when the saved state holds an item whose details were being fetched.
		boolean gotTrackInfo = false;
		if (savedInstanceState != null) {

			// Show track info dialogs
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gotTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Visual information
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// If a refresh was in progress when the activity was destroyed, we should restart it
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start; after recreation the saved state
		// governs and no track is started again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading, no new request is made and its reply reaches
		// PlaylistManagerReceiver after onStart registers it. Otherwise an expandable playlist is
		// requested from the saved file, with a maximum age of 0 when a track-info dialog is being
		// restored and one day otherwise, and a plain playlist is built right here from resources.
		if (!Audio442328_PlaylistManager.isLoading(this)) {

			// See if we need to automatically request expanding the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio442328_track_types, R.array.Audio442328_track_files);
			if (playlistExpandable) {
				// Mark the playlist as needing to refresh (enables refresh button)
				refreshNeeded = true;

				// Request loading the playlist
				requestPlaylistLoad(!showingTrackInfo && !gotTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Expand the playlist synchronously now
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio442328/playlist_867437_245788_442328";
				final Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio442328_track_files, R.array.Audio442328_track_titles,
					R.array.Audio442328_track_descriptions, R.array.Audio442328_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				// Populate the adapter view
				refreshPlaylistView();
			}
		} else {
			// The expandable flags are recomputed only on a fresh start; after recreation the
			// restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio442328_track_types, R.array.Audio442328_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio442328_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Record the current display rotation
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Rotation is recorded only when a display is returned; otherwise lastRotation stays -1.
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply initial theme colors to controls
		applyThemeColors(-1);
	}

	/**
	 * The scroll offset is written only when the info dialog is showing and its view exists;
	 * otherwise onCreate reads the default 0. Null strings are stored and come back as null.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save task and dialog info
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastErrorHtml);

		// Save dialog state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save UI state
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// After the base pause, the list position, player state and current index are written so
		// the next creation can restore them.
		super.onPause();

		// Save activity state
		savePreferences();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained; onPause clears the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !bindRequested) {
			// Both services are bound in the same step, so the cache service is bound only when
			// the player bind is also needed. The START action carries player type 0.
			bindRequested = true;
			final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver goes to the local broadcast manager once per start and is removed in
		// onStop.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Repaints before the player connects; the connection callback repaints again once it has
		// the service.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onServiceConnected starts the blink again when the screen comes back paused.
		stopTitleBlink();
		// An expandable playlist is written out unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Audio442328_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// The cache task is cancelled before the cache service is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested is reset only when the bind had completed; a bind still pending keeps it
		// set.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// The cached title and seek-bar views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// The fetch task is cancelled and the references dropped before the base class is
		// destroyed.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * With a refresh item its action view is expanded and progressRunning is false; without one
	 * progressRunning is set so onCreateOptionsMenu can show the progress once the item exists.
	 */
	private void showRefreshProgress() {
		boolean startProgress = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgress = true;
		}
		progressRunning = startProgress;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * A light swatch of -1 leaves the controls' background unchanged; vibrantColor is passed
	 * through, and -1 there falls back to the theme text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int lightVibrantColor, int vibrantColor) {
		// Apply early toolbar colors to controls
		if (lightVibrantColor != -1) {
			toolbarColor = lightVibrantColor;
			final LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(vibrantColor);
	}

	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		Intent intent;
		switch (v.getId()) {
			// Play hands this playlist to the service and starts its current index, or 0 without a
			// playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			// Prev and Next go to the service when it plays this playlist; otherwise they only
			// move this list's current index and redraw, without starting playback.
			case R.id.prev:

				// Prev for current track
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Prev for new track
					if (playlist != null) {
						playlist.previous();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.next:

				// Next for current track
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Next for new track
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Toggles between SEQUENTIAL and SHUFFLE according to the stored mode.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;

		}
	}

	/**
	 * Handles replies from Audio442328_PlaylistManager. LOADED and EXPANDED install the manager's
	 * current playlist with the stored modes, hand it to the service and refresh the list;
	 * NOT_LOADED starts an expansion; an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Evaluated before the playlist is replaced. && binds tighter than ||, so isInUse
				// is false when the service is missing or holds a different non-null playlist, and
				// true when the service has no playlist.
				boolean isInUse = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isInUse = false;
				}

				// Save the previous options
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes are read before the swap so the new playlist carries the user's stored
				// choices instead of its own.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Save the new playlist
				final Playlist loaded = Audio442328_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is written back to its file right away.
					savePlaylist();

					if (isInUse) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// If the user is listening to this playlist and is currently paused,
					// start blinking the current time text
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isInUse = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isInUse = false;
				}

				// Save the previous options
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Save the new playlist
				final Playlist expanded = Audio442328_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isInUse) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress is hidden even when the manager had no playlist to give.
				hideRefreshProgress();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for a status that is not a
				// PlaylistStatus constant.
				final String statusText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							Audio442328.this.hideRefreshProgress();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Updates the controls from player broadcasts, ignoring every one of them while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Ignore broadcasts coming from a player not associated with this playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// After each state change the rows are redrawn and the cache states reconciled.
			if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {

				// Player state has changed -- need to update the UI
				final String value = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException when the extra names no PlaybackState
				// constant.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
					// Stopped resets the position and buttons, ends the blink and blanks a real
					// title while leaving the placeholder untouched.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing shows the pause button ahead of playback starting.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// Paused starts the blink on the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until a seek bar has been found.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder; a text that arrives while stopped blanks a
				// real title instead of showing it.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);

			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
				// Player errors replace the track title.
				final String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings each playlist row's cache record in line with the files on disk, the cache settings
	 * and the player. It runs on a worker thread and reads the activity's fields through activity;
	 * onPostExecute redraws the rows only when something changed and the task was not cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {

		Audio442328 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(final Object... params) {
			final Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					final boolean matchingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist the placeholder item stands in; matchingPlaylist
					// already keeps every row from being treated as playing.
					final AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// The loop ends early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean playing = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(url)) {
								final CacheItem ci = activity.audioCacheService.getItem(url);
								// A cached record is cleared when caching is off or its file is
								// gone. A record marked DOWNLOADED but not cached becomes cached
								// when caching is on and the file exists, and returns to NONE
								// otherwise. Example: with caching disabled, a cached row gets
								// setCached(false).
								if (ci.cached) {
									if (!(cacheEnabled && activity.hasValidCacheFile(item.uri))) {
										activity.audioCacheService.setCached(url, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// See if the cache item should be updated
									if (cacheEnabled && activity.hasValidCacheFile(item.uri)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								final CacheItem.CacheState state = ci.state;
								// QUEUED rows are queued again when auto-download is on. A row
								// still marked PLAYING or STREAMING that is not the current track
								// is set to STOPPED.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!matchingPlaylist || !playing)) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing row gets STREAMING or PLAYING while playing and PAUSED
							// while paused, and is left alone in any other state.
							if (matchingPlaylist && playing) {
								// The user is playing this track, update its cache state
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(url, cacheState);
								changed = true;
							}
						}
					}
				} else {
					// Audio service unavailable -- don't worry about what's currently playing
					final int count = activity.playlist.size();
					// Without a player only the cached and DOWNLOADED corrections are made;
					// playback states are not touched.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (activity.audioCacheService.contains(url)) {
								final CacheItem ci = activity.audioCacheService.getItem(url);
								if (ci.cached) {
									if (cacheEnabled && activity.hasValidCacheFile(item.uri)) {
										continue;
									}
									activity.audioCacheService.setCached(url, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.hasValidCacheFile(item.uri)) {
										activity.audioCacheService.setCached(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// Runs on the main thread, so the adapter can be notified directly.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Missing metadata is detected by identity with TrackMetadata.empty(). With metadata, the
	 * title gets a blank line and the stream title when one is present. A five-line block then
	 * lists status, current and unique listeners, peak, maximum and bitrate; a nonzero status
	 * shows as online. Artist, album and year are cleared, which hides their rows in the dialog.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// Example: item title Station and song title Tune give Station, a blank line, then
			// Tune; an empty song title leaves just Station.
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the item on either branch.
		trackInfoDescription = item.description;
	}

	/**
	 * The task and pending item are cleared at once, while the dialog work is posted to uiHandler.
	 * The spinner is removed rather than dismissed, so the next request rebuilds it and its
	 * onPrepareDialog starts a new fetch.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					// A newly fetched track starts at the top of the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The info view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				final View view = factory.inflate(R.layout.audio_track_info, null);
				trackInfoView = view;
				final AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(view)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the fetch and removes the dialog, so a later
				// request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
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
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Skips filling unless the dialog is meant to be showing and its view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				// An empty or null title shows the no-title string.
				View v = trackInfoView.findViewById(R.id.title_text);
				if (v != null) {
					((TextView)v).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each section hides its heading, divider and text when its value is empty and
				// shows all three otherwise. fillTrackInfo empties artist, album and year, so
				// after a fetch those sections are hidden.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				v = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						((TextView)v).setText(trackInfoArtist);
						v.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				v = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						((TextView)v).setText(trackInfoAlbum);
						v.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				v = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						((TextView)v).setText(trackInfoYear);
						v.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				v = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						((TextView)v).setText(trackInfoShoutcast);
						v.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				v = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (v != null) {
						v.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (v != null) {
						((TextView)v).setText(trackInfoDescription);
						v.setVisibility(View.VISIBLE);
						// The saved offset is applied in a runnable posted to the scroll view
						// rather than at once, so it happens after the text has been set and laid
						// out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				// Without a pending item, the progress dialog is removed, with an error toast, by a
				// posted runnable rather than inside this prepare call.
				final AudioItem item = pendingTrackItem;
				if (item == null) {
					if (uiHandler != null) {
						uiHandler.post(new Audio442328$19(this));
					}
					break;
				}
				// Live streams fetch metadata only when hasNewHtml accepts the URI; otherwise the
				// dialog shows the item alone with empty metadata.
				if (item.type.isLive()) {
					if (hasNewHtml(item.uri)) {
						// Fetch the stream metadata in a separate thread
						pendingTrackItem = item;
						final MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio442328$16(this, item));
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{ item.uri });
						break;
					}
					showTrackInfoDialog(item, TrackMetadata.empty());
					break;
				}
				// Non-live items are read through an AssetFileDescriptor when they are assets and
				// through their URI otherwise.
				pendingTrackItem = item;
				final TrackInfoCallback listener = new Audio442328$17(this, item);
				if (item.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					metadataTask = assetInfoTask;
					try {
						final String fileName = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// Example: folder tracks and file a.mp3 give tracks/a.mp3; a null or empty
						// folder gives just a.mp3.
						final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
					} catch (IOException ioe) {
						ioe.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Audio442328$18(this, item));
						}
					}
					break;
				}
				final StreamInfoTask fileInfoTask = new StreamInfoTask(listener);
				metadataTask = fileInfoTask;
				fileInfoTask.execute(new String[]{ item.uri });
				break;
			}

			default: {
				break;
			}
		}
	}
}
