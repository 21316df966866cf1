package com.jalvomex.nadadering.mobilelegends;

import android.app.AlertDialog;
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
import java.lang.ref.WeakReference;

public class Audio442499 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;

	/**
	 * When true, onCreateOptionsMenu forces the share item into the toolbar with its icon; when
	 * false it removes the item from the menu.
	 */
	private boolean shareActionShown = true;

	/**
	 * Each flag gates both adding its row in onCreateContextMenu and acting on it in
	 * onContextItemSelected; the ringtone row also needs a phone-capable device.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Last text given to setTrackTitleText, kept even when the title view is missing so it can be
	 * saved and restored; several paths compare it with the no_track string to decide whether the
	 * title may be cleared.
	 */
	private String statusText;

	/**
	 * True while the track info dialog should be shown; onPrepareDialog fills the dialog only when
	 * it is set, its OK and cancel handlers clear it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The text shown in the track info dialog, written by applyTrackInfo and saved in the instance
	 * state so a recreated dialog shows the same values; a null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog; showTrackInfo resets it to 0 for every new dialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	private CacheBinding cacheObserver;
	private Audio442499.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Holds the most recently started sync task so onStop can cancel it.
	 */
	private Audio442499.PrefetchTask prefetchTask;

	/**
	 * Result of Playlist.isExpandable on the track arrays; when true the playlist goes through the
	 * manager service (load, expand, save), otherwise it is built at once in onCreate.
	 */
	private boolean playlistExpandable;

	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
	 * onServiceConnected or refreshAdapter first sees both the service and a playlist uses it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for playback from track 0 when no explicit track was given; consumed the same way as
	 * autoPlayTrack and cleared in onCreate.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * Item whose info is being fetched; set by the context menu before DIALOG_GETTING_TRACK_INFO
	 * is shown, read by onPrepareDialog to start the fetch, cleared when the result is shown or
	 * the dialog is cancelled, and saved so a recreated screen starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * A uri for which shouldFetchMetadata refuses to fetch stream metadata; restored from the
	 * saved state. Declared volatile, so a write made on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;

	/**
	 * Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks;
	 * it is started when playback is paused and stopped by showPlayingControls, which also leaves
	 * the time visible.
	 */
	private BlinkTimer seekHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(seekVisibilityToggle ? View.VISIBLE : View.INVISIBLE);
				seekVisibilityToggle = !seekVisibilityToggle;
			}
		}
	});
	/**
	 * Visibility the next tick applies; starting false makes the first tick hide the time.
	 */
	private boolean seekVisibilityToggle = false;

	// Brings the cache states of the playlist's items in line with the cached files and the player.
	private final class PrefetchTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
		 * services from the worker thread through it.
		 */
		public Audio442499 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both settings are read once per run, so a change during the loop takes effect on
				// the next sync.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, currentPlayingItem is the empty
					// item, so isCurrentTrack is false for every row and no row gets a playback
					// state.
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentPlayingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int totalTrackCount = activity.playlist.size();
					changed = false;
					// The loop stops at once when the task is cancelled; changed then reports only
					// the rows already visited.
					for (int index = 0; index < totalTrackCount && !isCancelled(); index++) {
						AudioItem trackItem = activity.playlist.getItem(index);
						if (trackItem != null) {
							String fileName = trackItem.uri;
							boolean isCurrentTrack = trackItem.isSameAs(currentPlayingItem);

							// Only uris the cache service already knows are reconciled here; the
							// playback state for the current row is written below whether or not
							// it was known.
							if (activity.audioCacheService.contains(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								if (cacheItem.cached) {
									// A cached entry loses its flag when caching is off or its
									// file is gone; for example, with caching disabled every
									// cached row is set uncached.
									if (!(cachingEnabled && activity.isCachedFileExisting(fileName))) {
										activity.audioCacheService.setCached(fileName, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileExisting(fileName)) {
										activity.audioCacheService.setCached(fileName, true);
									} else {
										activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a queued entry is handed to queueDownload
								// again, but only for cacheable items that are not live streams.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLive()) {
										activity.audioCacheService.queueDownload(trackItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentTrack)) {
									activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row becomes STREAMING or PLAYING while playing and
							// PAUSED while paused; in any other service state continue leaves its
							// cache state as it was.
							if (isPlaylistPlaying && isCurrentTrack) {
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

								activity.audioCacheService.setState(fileName, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the cached flag and DOWNLOADED entries are
					// reconciled, and playback states are left untouched.
					int totalTrackCount = activity.playlist.size();
					changed = false;
					for (int index = 0; index < totalTrackCount && !isCancelled(); index++) {
						AudioItem trackItem = activity.playlist.getItem(index);
						if (trackItem != null) {
							String fileName = trackItem.uri;

							if (activity.audioCacheService.contains(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								if (cacheItem.cached) {
									if (cachingEnabled && activity.isCachedFileExisting(fileName)) {
										// The file is still present and caching is on, so the
										// entry is already right and changed is not set for it.
										continue;
									}

									activity.audioCacheService.setCached(fileName, false);
								} else {
									// Only finished downloads need promoting; every other uncached
									// state is skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cachingEnabled && activity.isCachedFileExisting(fileName)) {
										activity.audioCacheService.setCached(fileName, true);
									} else {
										activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only when the task was not cancelled, something changed and the
			// list still exists.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the audio service's local broadcasts; onStart registers it and onStop unregisters
	 * it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// playback from another playlist does not drive these controls.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant, since enum
				// valueOf accepts nothing else.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
					// While preparing, the title is taken from the service, the pause button shown
					// and the bar reset to 0 before a duration is known.
					case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						showPlayingControls();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}

					case Stopped: {
						// onStop clears seekBar, so it may need to be looked up again here.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showPlayingControls();
						// The title is cleared on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}

						break;
					}

					case Playing: {
						// bindSeekBar reads the new duration and position and starts the
						// one-second progress updates.
						bindSeekBar();
						updatePlayPauseButtons(true);
						showPlayingControls();

						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);

						// A paused track makes the elapsed time blink until another state calls
						// showPlayingControls.
						if (seekHandler != null) {
							seekHandler.start();
						}

						break;
					}

					default:
						break;
				}

				// Every state change redraws the rows and starts a cache sync so row states follow
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();

			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same unit as getDuration, which bindSeekBar uses as
					// the bar's maximum.
					int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows no_track; a non-empty text is blanked when the
				// service is stopped and the title does not already read no_track, matching the
				// Stopped case above.
				if (trackText != null && trackText.length() != 0) {
					if (audioService != null && AudioService.PlaybackState.Stopped == audioService.getState() && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackText = "";
					}
				} else {
					trackText = getString(R.string.no_track);
				}

				setTrackTitleText(trackText);

			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title; a missing one changes
				// nothing.
				String message = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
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
			String action = intent.getAction();
			if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's answers; onStart registers it and onStop unregisters it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced: false with no service, true when the
				// service has no playlist, otherwise whether the service's playlist is the same as
				// the old one. Only when true is the loaded playlist handed to the service below.
				boolean isActive = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);
				// The saved modes override whatever modes the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio442499_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist copies the service's current track and state into the new
					// playlist before the adapter shows it.
					syncPlaylist(playlist);
					refreshAdapter();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The loaded playlist is saved back through the manager with the modes applied
					// above.
					savePlaylist();

					if (isActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					bindSeekBar();

					// bindSeekBar does not start the blink, so it is started here when this
					// playlist is paused.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (seekHandler != null) {
							seekHandler.start();
						}
					}
				}
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no playlist could be loaded, the list is built again from the resource
				// arrays through the manager.
				expandPlaylist();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, except that nothing is saved here, since
				// expandPlaylist asked the manager to save after expanding, and the refresh
				// progress is hidden afterwards.
				boolean isActive = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio442499_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshAdapter();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (isActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				// A missing status is ignored; of the known statuses only ERROR_EXPANDING changes
				// the screen, by ending the refresh progress that expandPlaylist started.
				if (playlistStatus != null) {
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(playlistStatus);
					switch (errorStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;

						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Connects to the audio service; the service instance is taken from the binder's
	 * serviceReference, and later steps check audioService before use.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			bindSeekBar();
			// A track already paused on this playlist when the screen binds resumes blinking its
			// time.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (seekHandler != null) {
					seekHandler.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// When the service already holds this playlist, the screen adopts the
					// service's instance so both share one current index and order, and the
					// adapter is pointed at it.
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Deferred auto-play runs once the service is known. An explicit track from the
				// launch intent wins over a pending start at track 0. Both markers are reset so a
				// later rebind does not replay. As in refreshAdapter, it starts only when the service
				// is stopped, or paused on another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are refreshed from the saved modes once the service is known.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays set.
			serviceBound = false;
		}
	};

	/**
	 * Connects to the cache service, calls useCache with the shared cache file, then mergeCache
	 * with this screen's file, and starts a sync so the rows show the resulting states.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;
			audioCacheService.useCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio442499_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Moves the bar and elapsed time to the service's position and posts itself again after 1000
	 * ms while the service plays; it stops once the service is gone, the bar is gone or playback
	 * stops. A position of -1 is put on the bar unchanged while the time shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * -1 until onCreate picks the default label.
	 */
	int labelResId = -1;
	/**
	 * Request code (1 to 3) and row position kept while the user is in the system settings screen
	 * or the permission prompt; -1 in both means nothing is pending, and they are always set and
	 * cleared together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTarget = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Views are looked up once and cached; onStop clears trackTitleView and seekBar so they are
	 * found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One toast is reused, so a new message replaces the one shown instead of queuing behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tints for active and inactive controls; applyThemeColors replaces both from the theme or the
	 * toolbar swatch.
	 */
	private int colorOn = 0xdfffffff;
	private int colorOff = 0xdfffffff;

	private LocalBroadcastManager localBroadcastManager;
	private Audio442499.AudioServiceReceiver audioServiceReceiver;
	private Audio442499.SetRingtoneReceiver setRingtoneReceiver;
	private boolean audioCacheBound;
	/**
	 * serviceBound is set by the connection callback, while serviceStarted is set as soon as a
	 * bind is requested; together they stop onStart from binding again before the connection
	 * arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The refresh action item, or null while the menu does not exist or has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
	 * applies it.
	 */
	private boolean progressWanted;
	/**
	 * Whether the menu keeps its refresh action; true only for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	protected LinearLayoutManager layoutManager;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442499_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request code 50 is the one handleWriteSettingsPermission uses for the system write-settings
	 * screen; the result code is ignored and the permission is checked again instead. When
	 * granted, the pending request resumes; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTarget != -1) {
					handlePermissionAndSet(pendingPermissionRequest, pendingPermissionTarget);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTarget = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as the list's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every row added carries the row position as its item id and the action as its group id,
	 * which is how onContextItemSelected tells them apart. An invalid position adds no rows at
	 * all.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(CONTEXT_MENU_ID_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_ID_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ID_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_ID_SHARE_AUDIO, position, Menu.NONE, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Dispatches on the group id, with the row position taken from the item id; any action that
	 * breaks out of the switch still reaches the return true below, so the event is consumed even
	 * when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position != -1) {
			int menuGroupId = menuItem.getGroupId();
			if (menuGroupId != CONTEXT_MENU_ID_TRACK_INFO) {
				switch (menuGroupId) {
					case CONTEXT_MENU_ID_SET_RINGTONE: {
						if (ringtoneMenuEnabled) {
							// Write-settings access is checked first; handlePermissionAndSet then
							// checks storage access, while the other path asks the user to grant
							// write settings and resumes from onActivityResult.
							if (canWriteSettings()) {
								handlePermissionAndSet(REQUEST_PERMISSION_SET_RINGTONE, position);
								return true;
							}

							handleWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
							return true;
						}

						break;
					}

					case CONTEXT_MENU_ID_SET_NOTIFICATION: {
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								handlePermissionAndSet(REQUEST_PERMISSION_SET_NOTIFICATION, position);
								return true;
							}

							handleWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
							return true;
						}

						break;
					}

					case CONTEXT_MENU_ID_SET_ALARM: {
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								handlePermissionAndSet(REQUEST_PERMISSION_SET_ALARM, position);
								return true;
							}

							handleWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, position);
							return true;
						}

						break;
					}

					case CONTEXT_MENU_ID_SHARE_AUDIO: {
						if (shareMenuEnabled) {
							Intent shareIntent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									// The share text is sent as plain text through the system
									// chooser-free SEND action; a missing item or playlist only
									// shows a toast.
									String trackText = buildNowPlayingText(audioItem);
									if (trackText.length() == 0) {
										trackText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
									}

									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", trackText);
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

						break;
					}

					// Builds a PendingIntent that starts playback of this row in AudioService,
					// carrying the playlist id, manager prefix, title and a second PendingIntent
					// that reloads the playlist file. The two come from separate IdGenerator
					// numbers so their request codes differ. The cache service is given the
					// playback PendingIntent to fire with the download.
					case CONTEXT_MENU_ID_CACHE_PLAY_AUDIO: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String text = audioItem.title;
								Intent audioServiceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
								audioServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
								audioServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									audioServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
								}

								audioServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442499_PlaylistManager.getActionPrefix());
								if (text != null && !text.isEmpty()) {
									audioServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", text);
								}

								Intent playlistLoadIntent = Audio442499_PlaylistManager.createLoadIntent(this, "Audio442499_playlist.json");
								audioServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
								PendingIntent audioServicePendingIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
								if (audioServicePendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, audioServicePendingIntent);
									} else {
										// When the cache service is not bound, the same download
										// is sent as a started-service intent on the application
										// context with AUTOPLAY set.
										Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
										startService(cacheIntent);
									}

									eventName();
									getActivityTitleForAnalytics();
									return true;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}

						break;
					}

					// Queues a download without playback; only cacheable items that are not live
					// streams qualify.
					case CONTEXT_MENU_ID_CACHE_AUDIO: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
									return true;
								}

								Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
								startService(cacheIntent);
								return true;
							}
						}

						break;
					}

					case CONTEXT_MENU_ID_CANCEL_CACHE: {
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}

						break;
					}

					case CONTEXT_MENU_ID_PLAY_AUDIO:
					// Both play actions go through playTrackAt, which also binds the service if
					// needed.
					case CONTEXT_MENU_ID_PLAY_CACHED_AUDIO: {
						playTrackAt(position);
						eventName();
						getActivityTitleForAnalytics();
						return true;
					}

					case CONTEXT_MENU_ID_PAUSE_AUDIO: {
						if (audioService != null && playlist != null) {
							// Pause and stop act only on the service's current track of this
							// playlist; any other row does nothing.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(audioServiceIntent);
								return true;
							}
						}

						break;
					}

					case CONTEXT_MENU_ID_STOP_AUDIO: {
						if (audioService != null && playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(audioServiceIntent);
								return true;
							}
						}

						break;
					}

					case CONTEXT_MENU_ID_RESTART_AUDIO: {
						if (audioService != null && playlist != null) {
							boolean handled = false;
							// For the current track playback seeks to 0 and the stored position
							// for its uri is reset; for any other row only the stored position is
							// reset, which needs the cache service.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setIntValue(playlist.getUri(position), 0);
								}

								handled = true;
							} else if (audioCacheService != null) {
								audioCacheService.setIntValue(playlist.getUri(position), 0);
								handled = true;
							}

							if (handled) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}

						break;
					}

					case CONTEXT_MENU_ID_REMOVE_FROM_CACHE: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteFromCache(audioItem.uri);
									return true;
								}

								Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
								return true;
							}
						}

						break;
					}

					default:
						return super.onContextItemSelected(menuItem);
				}
			} else if (playlist != null) {
				// The item is stored and the progress dialog shown; onPrepareDialog for that
				// dialog starts the actual fetch.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLive();
					pendingTrackInfoItem = audioItem;

					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Routes the control buttons. Previous and next go through the service only when it plays this
	 * playlist; otherwise only the local cursor moves and the rows are redrawn. Repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, and shuffle toggles between SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewid = view.getId();
			if (viewid == R.id.play) {
				if (audioService != null) {
					int trackIndex = 0;
					// The screen's playlist is handed to the service before playing, so a play
					// press takes over from any other playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Plays from the playlist's current index, or from 0 when there is no
					// playlist.
					trackIndex = playlist == null ? trackIndex : playlist.getCurrentIndex();
					audioServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
					audioServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

					startService(audioServiceIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewid == R.id.pause) {
				if (audioService != null) {
					Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
			} else if (viewid == R.id.stop) {
				if (audioService != null) {
					Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
			} else if (viewid == R.id.prev) {
				if (isPlaylistActive()) {
					Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewid == R.id.next) {
				if (isPlaylistActive()) {
					Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewid == R.id.indicator_shuffle) {
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewid == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
	}

	/**
	 * From API 23 writing system settings needs a runtime grant; older releases report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneCapable() {
		// A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE reports false.
		TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Records the pending request and asks the user; OK opens the system write-settings screen for
	 * this package with request code 50, and the negative button or a cancel clears the pending
	 * request.
	 */
	private void handleWriteSettingsPermission(final int ringtoneType, int position) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTarget = position;

		DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent notificationIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						notificationIntent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
						startActivityForResult(notificationIntent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionTarget = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTarget = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), requestPermissionListener, onCancelListener);
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
	 * the item, the playlist folder and the RingtoneManager type. It needs mounted external
	 * storage, a playlist, a valid index, a non-live item and, for TYPE_RINGTONE, a phone; each
	 * failed check shows a toast and stops.
	 */
	private void setRingtoneOfType(int position, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ringtoneType here is one of the REQUEST_PERMISSION codes, mapped to a RingtoneManager type
	 * only once storage access is granted. Without access the same code is the permission request
	 * code, so onRequestPermissionsResult knows which sound to set; the pending fields stay set
	 * for that result.
	 */
	private void handlePermissionAndSet(int ringtoneType, int position) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTarget = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user sees the explanation
			// first and the request is sent only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio442499.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionTarget = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTarget = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), requestPermissionListener, onCancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			return;
		}

		switch (ringtoneType) {
			case REQUEST_PERMISSION_SET_RINGTONE: {
				setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case REQUEST_PERMISSION_SET_NOTIFICATION: {
				setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case REQUEST_PERMISSION_SET_ALARM: {
				setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				break;
		}

		// The request is finished here, so the pending fields are cleared.
		pendingPermissionRequest = -1;
		pendingPermissionTarget = -1;
	}

	/**
	 * Uses pendingPermissionTarget for the row; an empty or denied result sets nothing, and the
	 * pending fields are cleared on every path, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_PERMISSION_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_PERMISSION_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionTarget = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one handler, which tells them apart by the button argument; back or
		// outside touch goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionShown) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed; a progress request made before the menu
		// existed is applied now that the item can be expanded.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
	 * saved preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubmenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int selectedIndex = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK: {
						selectedIndex = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						selectedIndex = R.id.repeat_mode_all;
						break;
					}

					default:
						break;
				}

				MenuItem itemToCheck = repeatSubmenu.findItem(selectedIndex);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int menuId = menuItem.getItemId();
		boolean handled = false;

		switch (menuId) {
			case R.id.goto_current_track: {
				// Scrolls to the current row only while the service plays this playlist and is not
				// stopped; otherwise a toast says there is no current track.
				if (isPlaylistActive() && !audioService.isStopped()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					return true;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The list position is saved before the expand starts.
				savePrefsState();

				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				// Without a playlist the repeat entries are left unhandled and go to the base
				// class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			// The service's now-playing text is used only when the service is prepared and the
			// text is not the no track text; URL items add their uri. The next choice is the
			// playlist's current item, and the last is a label from labelResId.
			case R.id.share: {
				String trackText = "";

				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasWebUri()) {
						if (trackText.length() > 0) {
							trackText = trackText + " ";
						}

						trackText = trackText + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", trackText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				// handled stays false for the shuffle entries, so after the mode is set the item
				// is also passed to the base class.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioServiceIntent);
				}
				handled = true;
				break;
			}

			default:
				break;
		}

		// Unhandled items go to the base class, whose answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Builds the share text: title, then album, artist and year joined by commas in parentheses,
	 * then the uri for web items. For title Song, album A, artist B and no year the text is Song
	 * (A, B); for title Song with only year 2001 and a web uri it is Song (2001) followed by a
	 * space and the uri. Without a title the uri alone is used, and the result is always passed
	 * through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String audioDescription = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String publicationDate = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasPublicationDate = publicationDate != null && publicationDate.length() > 0;
				if (hasAlbum || hasArtist || hasPublicationDate) {
					trackTitle = trackTitle + " (";
					if (hasAlbum) {
						trackTitle = trackTitle + album;
						if (hasArtist) {
							trackTitle = trackTitle + ", " + artist;
						}

						if (hasPublicationDate) {
							trackTitle = trackTitle + ", " + publicationDate;
						}
					} else if (hasArtist) {
						trackTitle = trackTitle + artist;
						if (hasPublicationDate) {
							trackTitle = trackTitle + ", " + publicationDate;
						}
					} else if (hasPublicationDate) {
						trackTitle = trackTitle + publicationDate;
					}

					trackTitle = trackTitle + ")";
				}

				if (audioItem.hasWebUri()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}

					trackTitle = trackTitle + audioItem.uri;
				}

				audioDescription = trackTitle;
			} else {
				String trackUrl = audioItem.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					audioDescription = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, audioDescription);
	}

	/**
	 * Creates the two managed dialogs; onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running fetch and removes the
						// dialog, so the next request creates it again.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			case DIALOG_SHOW_TRACK_INFO: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.track_info_dialog_title);
				alertDialogBuilder.setView(trackInfoView);
				alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = alertDialogBuilder.create();
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog, including dialogs the activity restores after recreation, which is
	 * how a restored pendingTrackInfoItem restarts its fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the track_has_no_title text instead of a blank line.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section hides its heading, divider and text together when its
				// value is null or empty, and shows all three otherwise.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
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
				}


				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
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
				}


				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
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
				}


				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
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
				}


				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid out
							// and the scroll view knows its height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams get stream metadata unless their uri matches lastBadHtml, in which
				// case the dialog is shown without metadata.
				if (audioItem.type.isLive()) {
					if (shouldFetchMetadata(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;

						// The listener receives the fetched metadata for this item; the task is
						// stored so cancel and onDestroy can stop it.
						Audio442499$16 metadataListener = new Audio442499$16(this, audioItem);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
						currentTask = metadataFetchTask;

						metadataFetchTask.execute(new String[] { audioItem.uri });
						return;
					}

					showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}

				pendingTrackInfoItem = audioItem;

				Audio442499$17 trackInfoListener = new Audio442499$17(this, audioItem);
				// Asset tracks are opened as audioFolder/uri, or as uri alone when the folder is
				// null or empty. An IOException posts the info dialog without tags.
				if (audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
					currentTask = assetInfoTask;

					try {
						String audioFile = audioItem.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						String audioFilePath = audioFile;
						if (audioFolder != null && !"".equals(audioFolder)) {
							audioFilePath = audioFolder + "/" + audioFile;
						}

						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioFilePath) });
					} catch (IOException ex) {
						ex.printStackTrace();
						currentTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new Audio442499$18(this, audioItem));
						}
					}
				} else {
					// Items that are not assets are read from their uri by StreamInfoTask with the
					// same listener.
					StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
					currentTask = streamInfoTask;

					streamInfoTask.execute(new String[] { audioItem.uri });
				}
			} else if (handler != null) {
				handler.post(new Audio442499$19(this));
			}
		}
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores the dialog and title state, then
	 * either waits for the manager, starts a load, or builds the playlist at once. Theme colors
	 * are applied last, once all control views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio442499_activity_title);

		// The controls layout is inflated into the stub before the buttons are looked up, so the
		// finds below can see its views.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			View contentView = viewStub.inflate();
			if (contentView == null) {
				viewStub.setVisibility(View.GONE);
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


		ImageButton previousTrackButton = (ImageButton)findViewById(R.id.prev);
		if (previousTrackButton != null) {
			previousTrackButton.setOnClickListener(this);
		}

		ImageButton nextTrackButton = (ImageButton)findViewById(R.id.next);
		if (nextTrackButton != null) {
			nextTrackButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}

		ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The default label is picked only once, on first creation.
		if (labelResId == -1) {
			labelResId = ColorUtils.getLabelResId(this);
		}

		// Local copies are used below to decide the playlist's maximum age; the field is also set.
		boolean showingTrackInfo = false;
		boolean getTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				// A saved pending item means a fetch was running, which forces a fresh load below.
				getTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown again right away, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		Intent intent = getIntent();
		// A recreated screen does not read the launch request again, so it is not replayed.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, for example after rotation, no new
		// request is sent; the screen waits for its broadcast. The expandable flags are worked out
		// only on a fresh start and otherwise come from the saved state.
		if (Audio442499_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio442499_track_types, R.array.Audio442499_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio442499_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio442499_track_types, R.array.Audio442499_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// One day, the same limit used in onRestart. It drops
				// to 0 when a track info dialog is showing or its fetch is being restored.
				long maxPlaylistAge = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo || getTrackInfo) {
					maxPlaylistAge = 0L;
				}

				loadPlaylistWithAge(maxPlaylistAge);
			} else {
				// A list that cannot be expanded is built synchronously from the resource arrays,
				// with the saved modes and this class as owner.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio442499" + "/" + "playlist_867437_245788_442499";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio442499_track_files, R.array.Audio442499_track_titles, R.array.Audio442499_track_descriptions, R.array.Audio442499_track_types);

				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}

		}

		// Volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no toolbar swatch yet, so the theme's colors are used.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		// Saves the dialog, title and refresh state so onCreate can restore them.
		super.onSaveInstanceState(saveState);

		if (pendingTrackInfoItem != null) {
			saveState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		saveState.putString("LastBad7Html", lastBadHtml);
		saveState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// no value is written and onCreate falls back to 0.
		if (this.showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		saveState.putString("TrackInfoTitle", this.trackInfoTitle);
		saveState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		saveState.putString("TrackInfoArtist", this.trackInfoArtist);
		saveState.putString("TrackInfoYear", this.trackInfoYear);
		saveState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", this.trackInfoDescription);

		saveState.putBoolean("StartProgressWhenActionReady", progressWanted);
		saveState.putBoolean("NeedRefreshAction", needRefreshAction);
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveState.putString("StatusText", statusText);
	}

	/**
	 * Shuffle and repeat modes are stored in this named preferences file, apart from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences settings =
			getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);

		return settings;
	}

	/**
	 * Reads the stored shuffle mode name, defaulting to SEQUENTIAL when none is stored; a stored
	 * name that is not a constant makes valueOf throw. The playlist, service and SEQUENTIAL
	 * fallbacks apply only if no preferences object is returned.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (settings != null) {
			String shuffleModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
	 * Same lookup for the repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (settings != null) {
			String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * active tint, and ALL_TRACKS the plain icon in the active tint, so OFF and ALL differ by tint
	 * and ONE_TRACK by icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int colorFilter = colorOff;
			Drawable drawable = null;

			switch (repeatMode) {
				case OFF: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(drawable);
					colorFilter = colorOff;
					break;
				}

				case ONE_TRACK: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatButton.setImageDrawable(drawable);
					colorFilter = colorOn;
					break;
				}

				case ALL_TRACKS: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(drawable);
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					colorFilter = colorOn;
					break;
				}

				default: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(drawable);
					repeatButton.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the indicator and the preferences,
	 * in that order; commit writes synchronously. Menu choices pass a null message, so they change
	 * the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int colorFilter = colorOff;
			Drawable drawable = null;

			// SHUFFLE keeps the current icon and changes only the tint.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(drawable);
					colorFilter = colorOff;
					break;
				}

				case SHUFFLE: {
					colorFilter = colorOn;
					break;
				}

				default: {
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(drawable);
					shuffleButton.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local and service playlists, the indicator and the
	 * preferences. Turning shuffle on reorders the local playlist, and the service's playlist is
	 * shuffled again only when hasSameOrder reports its order differs, which it does not when both
	 * share one instance.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!currentPlaylist.hasSameOrder(playlist)) {
						currentPlaylist.shuffle();
					}
				} else {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Binds both services once per start cycle, registers the three receivers if they are not
	 * already registered, and sets the controls from the current service state.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// The bind uses the START action intent with player type 0; binding with
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent audioServiceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		bindSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshAdapter can scroll back to it.
		savePrefsState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds both services and unregisters all receivers. The serviceStarted reset lets the
	 * next onStart bind again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio442499_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (prefetchTask != null) {
			prefetchTask.cancel(true);
			prefetchTask = null;
		}

		// The blink restarts from onServiceConnected after the next onStart binds again; the time
		// is left shown meanwhile.
		showPlayingControls();

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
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

		// The cached views are cleared so they are looked up again after the screen restarts.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A fetch still running is cancelled so its result does not arrive for a destroyed screen.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle restoreState) {
		super.onRestoreInstanceState(restoreState);
	}

	/**
	 * Records the text first, then shows it if the title view can be found.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String strTotalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(strTotalTime);
		}
	}

	private void setCurrentTimeText(String strCurrentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(strCurrentTime);
		}
	}

	/**
	 * Stops the blink and leaves the time visible; it does nothing until the time view has been
	 * looked up.
	 */
	void showPlayingControls() {
		if (seekHandler != null && currentTimeView != null) {
			seekHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service is known and its playlist is the same as this screen's.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Asks the cache service for the local path of a uri and checks the file; a null or empty uri,
	 * or no cache service, gives false.
	 */
	private boolean isCachedFileExisting(String cachedFilePath) {
		return audioCacheService != null && cachedFilePath != null && cachedFilePath.length() > 0 && new File(audioCacheService.getPath(cachedFilePath)).exists();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button appears only when playback is on this screen's playlist; otherwise play
		// is shown, so exactly one of the two is visible when both exist.
		isPlaying = isPlaying && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Moves the local cursor to the track, then, if the adapter has an item there and the service
	 * is known, hands over the playlist and sends a play intent for that index. When the service
	 * is not bound the same intent is used to bind it, and onServiceConnected sets up the bar
	 * later.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
			startService(audioServiceIntent);
			// The title view is looked up again on the next update.
			trackTitleView = null;

			if (!serviceBound) {
				serviceStarted = true;
				bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}

			bindSeekBar();
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
	 * state and current track.
	 */
	private void savePrefsState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * Asks the manager to load the playlist file with the given maximum age; it answers with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylistWithAge(long maxPlaylistAge) {
		Intent playlistManagerIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.action.LOAD", null, this, Audio442499_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442499_playlist.json");
		playlistManagerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

		startService(playlistManagerIntent);
	}

	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.action.SAVE", null, this, Audio442499_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442499_playlist.json");
		// The playlist reaches the manager through its static current playlist, not the intent, so
		// it is set before the service is started.
		Audio442499_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistManagerIntent);
	}

	/**
	 * Always returns audio_event.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by setRingtoneOfType have labels; any other value
	 * throws.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED status reloads with a limit of 24 × 60 × 60 × 1000 = 86,400,000 ms, and any other
		// status changes nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio442499_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithAge(24L * 60L * 60L * 1000L);
			}
		}
	}

	/**
	 * Starts a PrefetchTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync() {
		prefetchTask = new PrefetchTask();
		prefetchTask.activity = this;
		prefetchTask.execute();
	}

	/**
	 * Creates the adapter on first use with this activity as its click and context-menu listener,
	 * or swaps in the current playlist, then starts a cache sync and scrolls to the saved row.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442499));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Autoplay needs both the playlist and the service; if either is missing the markers stay
		// for onServiceConnected. For example, with AutoPlayTrack 3 and the service stopped, track
		// 3 plays; with the service paused on this same playlist nothing starts, but the marker is
		// still reset.
		boolean startPlaying = false;
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				if (audioService.isStopped() || (audioService.isPaused() && playlist.isSameAs(audioService.getPlaylist()) == false)) {
					startPlaying = true;
				}

				if (startPlaying) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				if (audioService.isStopped() || (audioService.isPaused() && playlist.isSameAs(audioService.getPlaylist()) == false)) {
					startPlaying = true;
				}

				if (startPlaying) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Hands the manager a playlist carrying the path, source, saved modes and owner, plus the ids
	 * of the four resource arrays, and asks it to expand and then save; the answer comes as
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442499_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio442499" + "/" + "playlist_867437_245788_442499";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio442499_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		playlistManagerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442499_track_files);
		playlistManagerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442499_track_titles);
		playlistManagerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442499_track_descriptions);
		playlistManagerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442499_track_types);

		playlistManagerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442499_playlist.json");

		playlistManagerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistManagerIntent);
		showRefreshProgress();
	}

	/**
	 * When the refresh item exists it is expanded at once and the request is marked done;
	 * otherwise progressWanted stays true so onCreateOptionsMenu can expand it later.
	 */
	private void showRefreshProgress() {
		boolean progressWantedChanged = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWantedChanged = false;
		}

		progressWanted = progressWantedChanged;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWanted = false;
	}

	/**
	 * Looks up the bar again and sets it from the service. While this playlist is active it shows
	 * duration, position and time, starts progress updates while playing, and seeks the service
	 * when the user drags. Otherwise it disables the bar, resets times to 0:00, shows no_track and
	 * redraws the rows.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none is shown yet or it still reads
					// no_track, so a newer text is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTrackTime = audioService.getDuration();
					setTotalTimeText(totalTrackTime != -1 ? TimeFormatter.format(totalTrackTime) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on every call; drags seek the service only while
				// this playlist is active, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));

				showPlayingControls();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A vibrant color of -1 means none was found, so the controls keep their background; the muted
	 * color is passed on either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchColor, int mutedSwatchColor) {
		if (vibrantSwatchColor != -1) {
			toolbarColor = vibrantSwatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(mutedSwatchColor);
	}

	/**
	 * The active tint is the muted swatch color, or, for -1, the toolbar theme's text color; if
	 * the theme attribute is missing the previous colorOn stays. The inactive tint is the theme's
	 * secondary text color derived from the active one, or equal to it when there is no theme.
	 */
	private void applyThemeColors(int mutedSwatchColor) {
		if (-1 == mutedSwatchColor) {
			int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				mutedSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
				colorOn = mutedSwatchColor;
			}
		} else {
			colorOn = mutedSwatchColor;
		}


		colorOff = colorOn;
		int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResourceId != 0) {
			colorOff = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResourceId), colorOn);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(colorOn);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(colorOn);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(colorOn);
		}
	}

	/**
	 * When the service already plays a playlist that is the same as this one but does not match
	 * it, the current track is copied over: the service's index if its item is the service's
	 * current item, otherwise the current item's position found by item and then by uri. The
	 * service's state is copied and the playlist is handed to the service; a service playing
	 * another playlist returns before this and is left alone.
	 */
	private void syncPlaylist(Playlist activityPlaylist) {
		if (audioService != null && activityPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (servicePlaylist.matches(playlist) == false) {
					if (servicePlaylist.isSameAs(activityPlaylist) == false) {
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();
					// Example: the service's index is 4 but its current item is now at position 2
					// of this playlist, so indexOf gives 2; if the item is not found, indexOfUri
					// tries its uri, and -1 leaves the current index unchanged.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							trackIndex = activityPlaylist.indexOf(currentTrackItem);
							if (trackIndex == -1) {
								trackIndex = activityPlaylist.indexOfUri(currentTrackItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (activityPlaylist.isValidIndex(trackIndex)) {
						activityPlaylist.setCurrentIndex(trackIndex);
					}
				}

				activityPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(activityPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A null uri, or the uri stored in lastBadHtml, is not fetched.
	 */
	private boolean shouldFetchMetadata(String metadataUrl) {
		return metadataUrl != null && !metadataUrl.equals(lastBadHtml);
	}

	/**
	 * With metadata the title becomes the item title, a blank line and the stream's song title,
	 * and the stream section lists online or offline status (status nonzero means online),
	 * listeners, peak, maximum and bitrate. Artist, album and year are always emptied so those
	 * sections hide.
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast = "";
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			String scTitle = metadata.getSongTitle();
			trackInfoTitle = scTitle.length() > 0 ? item.title + newLine + newLine + scTitle : item.title;

			int statusResource = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			String status = getString(statusResource);
			shoutcast = status + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a task callback, so the dialog work is posted to the UI handler. The task
	 * and pending item are cleared at once so a saved state no longer restarts the fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		currentTask = null;
		pendingTrackInfoItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					applyTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					shouldFetchMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * Used both as permission request codes and as the pending request values;
	 * handlePermissionAndSet maps them to RingtoneManager types.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;

	/**
	 * Context-menu group ids; they form a separate id space from the request codes, even where the
	 * numbers are equal.
	 */
	private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;

	private static final int CONTEXT_MENU_ID_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_ID_SET_NOTIFICATION = 2;

	private static final int CONTEXT_MENU_ID_SET_ALARM = 3;

	private static final int CONTEXT_MENU_ID_SHARE_AUDIO = 4;

	private static final int CONTEXT_MENU_ID_REMOVE_FROM_CACHE = 19;
	private static final int CONTEXT_MENU_ID_RESTART_AUDIO = 18;
	private static final int CONTEXT_MENU_ID_STOP_AUDIO = 17;
	private static final int CONTEXT_MENU_ID_PAUSE_AUDIO = 16;
	private static final int CONTEXT_MENU_ID_PLAY_CACHED_AUDIO = 15;
	private static final int CONTEXT_MENU_ID_PLAY_AUDIO = 14;
	private static final int CONTEXT_MENU_ID_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_ID_CACHE_AUDIO = 12;
	private static final int CONTEXT_MENU_ID_CACHE_PLAY_AUDIO = 11;

	/**
	 * Ids passed to showDialog, handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
}
