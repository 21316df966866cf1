/*
 * Shows a playlist of audio tracks in a RecyclerView above a player control bar, and drives a
 * bound AudioService by starting it with play, pause, stop, previous and next intents and by
 * listening to its local broadcasts. onStart binds the audio service and an AudioCacheService and
 * registers three local receivers; onStop saves the playlist, cancels the cache sync task, unbinds
 * both services and unregisters the receivers. The playlist is built straight from resource
 * arrays, or loaded and expanded through Audio442227_PlaylistManager, whose broadcasts replace the
 * playlist field and hand it to the audio service. Shuffle and repeat modes persist in shared
 * preferences, and row context menus route group ids to playback, caching, sharing, track info and
 * sound-setting actions behind permission prompts.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the playlist adapter; refreshList passes this in all three adapter
 * roles.
 */
public class Audio442227 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	/**
	 * Assigned in onCreate; the service callbacks, the receivers and playTrack call getAdapter on
	 * it without a null check, so it must be set before any of them can run.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to restore the saved scroll position in refreshList, to record the first fully visible
	 * row in savePlaylistState, and to jump to the current track from the options menu.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * -1 means the label resource has not been looked up yet; onCreate fills it from ColorUtils,
	 * and it supplies the fallback "listening to" text when a share message comes out empty.
	 */
	int labelResId = -1;
	
		// Color used for active controls.
	private int primaryColor = -536870913;
	
		// Color used for inactive indicators.
	private int secondaryColor = -536870913;

		// Indicates whether the refresh action should be animated once
		// its menu item is available.
	private boolean refreshSpinning;
	
		// Indicates whether the refresh button is shown.
	private boolean needRefresh;
	
		// The running track info task, if any.
	TrackInfoTask trackInfoTask;
	
		// Variables that hold track info.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Vertical scroll offset of the description ScrollView in the track info dialog; read from the
	 * view in onSaveInstanceState, restored in onPrepareDialog, and reset to 0 whenever new track
	 * info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is saved as the
	 * "GettingTrackInfo" parcelable so a recreated activity restarts the fetch, and showTrackInfo,
	 * a cancelled progress dialog and onDestroy clear it.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * Uri compared by isNewHtml: when a live item's uri equals it, onPrepareDialog skips the
	 * metadata fetch and shows empty metadata. Being volatile, a write from any thread is seen by
	 * the next read on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is up; cleared by its OK button and by cancelling it, saved
	 * in the bundle, and makes onCreate ask for a playlist reload with a zero age cutoff.
	 */
	boolean showingTrackInfo;
	/**
	 * True when the playlist comes from Audio442227_PlaylistManager rather than straight from
	 * resources; it decides whether onRestart refreshes the list and whether onStop saves it.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, the first track is played once both the service and the playlist are there;
	 * onServiceConnected and refreshList check it and clear it after acting on it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The refresh item found in onCreateOptionsMenu, or null when the menu has no refresh item;
	 * the refresh animation methods expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;

		// Text displayed in the current track status area.
	private String statusText;
	
	private static boolean defaultEnabled = true;

		// The playlist of audio files.
	private Playlist playlist;

	/**
	 * One checker shared by every instance of the activity; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker sParentChecker =
			new AndromoActivity.ParentChecker();

	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it from
	 * background callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Runs the work that needs a live service reference: syncing the playlist with the service,
	 * restoring the blink and indicator state, and consuming pending auto-play requests.
	 */
	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// The service is taken from the binder's stored reference, so it can still be null
			// here; every use below checks for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

				// Refresh the player controls.
			refreshControls();

			// A service paused on this screen's playlist makes the current time blink, the same as
			// a Paused broadcast would.
			if ((audioService != null) && isPlayingCurrentPlaylist() &&
					(audioService.getState() ==
							AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
				
			// When the service already holds a non-empty playlist that isSameAs this one, the
			// service's instance is adopted so the current index and player state match what is
			// playing. When the service has no playlist or an empty one, this screen's playlist is
			// handed over. A different non-empty playlist on the service is left untouched.
			if ((playlist != null) && (audioService != null)) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				
				if ((audioServicePlaylist != null) &&
						(audioServicePlaylist.size() != 0)) {
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						// Every hand-over in this class resets startIndex to 0 and turns auto-play
						// off before any play request is sent.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
							
						PlaylistAdapter adapter =
								(PlaylistAdapter)
										recyclerView.getAdapter();
	
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

					// Play a track requested through the launching intent; as when the list is
					// refreshed, only on a stopped service, or one paused on another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					// Cleared after one attempt, whether or not a track was played, so a later
					// reconnection after onStop and onStart does not replay the launch request.
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators are redrawn from the saved preferences, not from the service, so the
			// user's last choice is shown on every reconnect.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private AudioService audioService;
 
		// If this is true, then we have been bound to the Service and
		// so we need to release the Service at the end.
	private boolean serviceBound;
		
	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// As with the audio service, the cache service comes from the binder's stored
			// reference.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			
			cacheBound = true;
			// The cache file names are set, in this order, before the first sync task starts, so
			// the sync reads the cache they select.
			audioCacheService.useCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio442227_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			serviceHandle = null;
		}
	};

	private AudioCacheService audioCacheService;
  
		// If this is true, then we have been bound to the Service and
		// so we need to release the Service at the end.
	private boolean cacheBound;
	private CacheBinding serviceHandle;
	private CacheSyncTask cacheTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Local broadcast receiver for audio service events. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra(
								"com.jalvomex.nadadering.mobilelegends.extra.STATE");
				intent.getIntExtra(
						"com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				
				// Enum valueOf throws if the STATE extra is missing or does not name a
				// PlaybackState, so the service must always send a valid name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(
									audioService.getNowPlayingText());
						}

						// Preparing already shows the pause button and resets the seek bar and
						// time to zero before playback actually starts.
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						break;
	
					case Stopped:
						resetSeekBar();
	
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// On stop the title is blanked unless it already shows the "no track"
						// text, which is kept as the placeholder.
						if ((statusText != null) &&
								!statusText.equals(
										getString(
												R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
	
					case Playing:
						refreshControls();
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

				// After any state change the rows are redrawn and a new cache sync starts, so the
				// rows' cache states follow the player.
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(
					action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as 0, which moves the bar to the start
					// and shows "0:00".
					int seekPosition = intent.getIntExtra(
							"com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(
							TimeFormatter.format(
									seekPosition));
				}
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
				String text =
						intent.getStringExtra(
								"com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the "no track" string. When the service is stopped and the
				// title shows anything other than that string, the new text is blanked; for
				// example, stopped with "Song A" showing, the title becomes "".
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getState() ==
							AudioService.PlaybackState.Stopped)) {
						if (statusText != null) {
							if (!statusText.equals(
									getString(
											R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				
				setTrackTitle(text);
			} else if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)
					&& "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
				String message =
						intent.getStringExtra(
								"com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
				
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Each tick shows or hides the current time view according to blinkVisible and then flips the
	 * flag; with no view found yet, a tick does nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						(blinkVisible) ?
								View.VISIBLE :
								View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
		// Some UI components:
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	
		// Flag that tracks whether the current time indicator should be visible.
	private boolean blinkVisible = false;
	
		// The sound action and track waiting for a permission.
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	
		// Indicates whether ringtone, notification sound and alarm
		// can be set from the context menu.
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	
		// Indicates whether sharing is enabled in the context menu.
	private boolean shareEnabled = true;
	
		// Indicates whether sharing is enabled for the toolbar menu.
	private boolean shareMenuEnabled = true;
	
	/** Track item click. */
	@Override
	public final void onItemClick(final int index) {
		if (index < 0) {
			return;
		}
		
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
		
	/** Creates context menu for specific row. */
	@Override
	public final void onCreateContextMenu(
			final ContextMenu menu, final int listIndex) {
		if ((playlist == null) || !playlist.isValidIndex(listIndex)) {
			return;
		}
		
		AudioItem audioItem = playlist.getItem(listIndex);

		if (audioItem != null) {
			// The track info item is offered only when the row has an item; otherwise the menu
			// gets the generic title.
			menu.setHeaderTitle(audioItem.title);
			
			menu.add(
					6,
					listIndex,
					0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(
					R.string.audio_context_menu_title);
		}

		// The ringtone choice is offered only on devices with telephony, matching the check in
		// startSetRingtone.
		if (ringtoneEnabled && havePhone()) {
			menu.add(
					ACTION_SET_RINGTONE,
					listIndex,
					0,
					R.string.audio_context_menu_ringtone);
		}
		
		if (notificationEnabled) {
			menu.add(
					ACTION_SET_NOTIFICATION,
					listIndex,
					0,
					R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmEnabled) {
			menu.add(
					ACTION_SET_ALARM,
					listIndex,
					0,
					R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareEnabled) {
			menu.add(
					4,
					listIndex,
					0,
					R.string.audio_context_menu_share);
		}
	}
	
	/** Handles a selected context menu item; the group id is the action
	 * and the item id is the track number. */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		int trackNumber = menuItem.getItemId();
		
		if (trackNumber == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int group = menuItem.getGroupId();

		// Group 6 only records the item and opens the progress dialog; onPrepareDialog for that
		// dialog starts the actual fetch.
		if (group == 6) {
				// Track info.
			if (playlist != null) {
				AudioItem item =
						playlist.getItem(trackNumber);
				
				if (item != null) {
					item.type.isLive();
					trackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}
		
		switch (group) {
			// When system settings are writable the sound is set right away, which may still ask
			// for storage permission; otherwise the write-settings screen is requested first and
			// onActivityResult resumes with the same action and track.
			case ACTION_SET_RINGTONE:
				if (ringtoneEnabled) {
		 			if (canWriteSettings()) {
						startSetSound(ACTION_SET_RINGTONE, trackNumber);
					} else {
						startWriteSettingsRequest(
								ACTION_SET_RINGTONE, trackNumber);
					}
					
					return true;
				}
				
				break;

			case ACTION_SET_NOTIFICATION:
				if (notificationEnabled) {
		 			if (canWriteSettings()) {
						startSetSound(ACTION_SET_NOTIFICATION, trackNumber);
					} else {
						startWriteSettingsRequest(
								ACTION_SET_NOTIFICATION, trackNumber);
					}
					
					return true;
				}
				
				break;

			case ACTION_SET_ALARM:
				if (alarmEnabled) {
		 			if (canWriteSettings()) {
						startSetSound(ACTION_SET_ALARM, trackNumber);
					} else {
						startWriteSettingsRequest(
								ACTION_SET_ALARM, trackNumber);
					}
					
					return true;
				}
				
				break;

			// Group 4 shares a plain-text description of the chosen row through ACTION_SEND; a
			// missing playlist or item shows an error toast instead.
			case 4:
					// Share.
				if (shareEnabled) {
					Intent intent = null;
					
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackNumber);
			
						if (item != null) {
							String nowPlayingText = buildNowPlayingText(item);

							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(
									R.string.listening_to,
									ColorUtils.getLabel(
										this,
										labelResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}

				break;

			// Group 11 applies only to cacheable, non-live items: it builds a play intent for the
			// chosen track and hands it, wrapped in a PendingIntent, to the cache service along
			// with the track's uri.
			case 11:
					// Stream the track through the cache service.
				if (playlist != null) {
					AudioItem item =
							playlist.getItem(trackNumber);

					if ((item != null) && item.isCacheable() &&
							!item.type.isLive()) {
						// Distinct request codes from IdGenerator keep this PendingIntent and the
						// playlist-load one below from matching an existing PendingIntent, because
						// intents that differ only in their extras count as equal to the system.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String filterTitle = item.title;

						Intent audioServiceIntent =
								new Intent(
										"com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
										null,
										this,
										AudioService.class);
						
						audioServiceIntent.putExtra(
								"com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
								trackNumber);
						
						audioServiceIntent.putExtra(
								"com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE",
								0);
						
						// The playlist id, the manager's action prefix and, when present, the
						// title travel with the play intent.
						if (currentPlaylist != null) {
							audioServiceIntent.putExtra(
									"com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						
						audioServiceIntent.putExtra(
								"com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
								Audio442227_PlaylistManager.getActionPrefix());

						if ((filterTitle != null) &&
								!filterTitle.isEmpty()) {
							audioServiceIntent.putExtra(
									"com.jalvomex.nadadering.mobilelegends.extra.TITLE",
									filterTitle);
						}
						
						// The load intent, wrapped in its own PendingIntent, names the playlist
						// file so the receiving service can load this screen's playlist.
						Intent playlistLoadIntent =
								Audio442227_PlaylistManager.createLoadIntent(
										this,
										"Audio442227_playlist.json");
						
						audioServiceIntent.putExtra(
								"com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										IdGenerator.next(),
										playlistLoadIntent,
										0));
						
						PendingIntent pendingIntent =
								PendingIntent.getService(
										this,
										requestCode,
										audioServiceIntent,
										0);

						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same uri and
							// play intent are sent with a DOWNLOAD start-service intent that has
							// AUTOPLAY set to true.
							if (audioCacheService != null) {
								audioCacheService.download(
										item.uri,
										false,
										true,
										pendingIntent);
							} else {
								Intent serviceIntent =
										new Intent(
												"com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								
								serviceIntent.putExtra(
										"com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
										item.uri);
								
								serviceIntent.putExtra(
										"com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
										true);
								
								serviceIntent.putExtra(
										"com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
										pendingIntent);

								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				
				break;

			// Group 12 downloads a cacheable, non-live item without auto-play, directly when the
			// cache service is bound and otherwise through a DOWNLOAD intent with AUTOPLAY false.
			case 12:
					// Download.
				if (playlist != null) {
					AudioItem item =
							playlist.getItem(trackNumber);
					
					if ((item != null) && item.isCacheable() &&
							!item.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(
									item.uri);
							return true;
						}

						Intent serviceIntent =
								new Intent(
										"com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

						serviceIntent.putExtra(
								"com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
								item.uri);

						serviceIntent.putExtra(
								"com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
								false);

						startService(serviceIntent);
						return true;
					}
				}
				break;

			// Group 13 needs the bound cache service; without it the case falls to break and the
			// event still returns true.
			case 13:
					// Cancel the download.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item =
							playlist.getItem(trackNumber);
					
					if (item != null) {
						audioCacheService.cancelDownload(
								item.uri);
						return true;
					}
				}
				break;

			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(trackNumber);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Group 16 pauses only when the row is the current track of the playlist the service
			// is playing; any other row just falls to break.
			case 16:
					// Pause the track if it is the one playing.
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackNumber)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(
							new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()));
					return true;
				}
				
				break;

			// Group 17 stops under the same condition as pause.
			case 17:
					// Stop the track if it is the one playing.
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackNumber)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					startService(
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
					return true;
				}
				
				break;

			// Group 18 rewinds the current track of the playing playlist by seeking to 0 and also
			// resets the cache service's stored value for its uri to 0. For any other row only the
			// stored value is reset, which needs the cache service. The rows are redrawn only when
			// something changed.
			case 18:
					// Rewind the track to its start.
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackNumber)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setIntValue(
									playlist.getUri(trackNumber), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setIntValue(
								playlist.getUri(trackNumber), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Group 19 deletes the row's cached file, directly when bound and otherwise through a
			// DELETE start-service intent.
			case 19:
					// Delete the cached file.
				if (playlist != null) {
					AudioItem item =
							playlist.getItem(trackNumber);
					
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(
									item.uri);
							return true;
						}

						Intent serviceIntent =
								new Intent(
										"com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);

						serviceIntent.putExtra(
								"com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
								item.uri);

						startService(serviceIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}
	
	/**
	 * Builds the text that describes an item. For example, title "Song", artist "A", no album and
	 * year "1999" give "Song (A, 1999)", followed by a space and the uri when the item has a web
	 * uri. An item with no title uses its uri, and a null item leaves the text empty. In every
	 * case the result is passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		
		if (item != null) {
			String title = item.title;
			
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) &&
						(artist.length() > 0);
				boolean haveAlbum = (album != null) &&
						(album.length() > 0);
				boolean haveYear = (year != null) &&
						(year.length() > 0);
				
				nowPlayingText = title;
				
				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty, and commas go only between the parts that are present.
				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText += " (";
					
					if (haveArtist) {
						nowPlayingText += artist;
					
						if (haveAlbum) {
							nowPlayingText += ", " + album;
						}
						
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						if (haveAlbum) {
							nowPlayingText += album;
							
							if (haveYear) {
								nowPlayingText += ", " + year;
							}
						} else if (haveYear) {
							nowPlayingText += year;
						}
					}
					
					nowPlayingText += ")";
				}
					
				if (item.hasWebUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					
					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;
				
				if ((uri != null) && (uri.length() > 0)) {
					nowPlayingText = item.uri;
				}
			}
		}
		
		nowPlayingText = getString(
			R.string.listening_to, nowPlayingText);
		
		return nowPlayingText;
	}

	/**
	 * These action codes are also the context menu group ids and the permission request codes,
	 * which lets onRequestPermissionsResult tell which sound type was asked for.
	 */
	private static final int ACTION_SET_RINGTONE = 1;
	private static final int ACTION_SET_NOTIFICATION = 2;
	private static final int ACTION_SET_ALARM = 3;
	
		// Sets a track as a sound once storage permission is granted.
	private void startSetSound(
			final int actionType, final int trackNumber) {
		pendingPermissionType = actionType;
		pendingPermissionTrack = trackNumber;
		
		if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
				// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialogInterface,
									final int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
											Audio442227.this,
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											},
											pendingPermissionType);
										break;
										
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									final DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					actionType);
			}
		} else {
			// The action code is mapped onto the matching RingtoneManager type.
			switch (actionType) {
				case ACTION_SET_RINGTONE:
					startSetRingtone(
							trackNumber,
							RingtoneManager.TYPE_RINGTONE);
					break;
					
				case ACTION_SET_NOTIFICATION:
					startSetRingtone(
							trackNumber,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case ACTION_SET_ALARM:
					startSetRingtone(
							trackNumber,
							RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			
			// The pending action is cleared after the immediate path, so a later permission result
			// cannot repeat it.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/** Sets the given item from the playlist as a ringtone, notification
	 * sound or alarm. */
	private void startSetRingtone(final int trackNumber,
			final int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			
			if (playlist != null) {
				boolean validIndex = playlist.isValidIndex(trackNumber);
				AudioItem item = null;
				
				if (validIndex) {
					item = playlist.getItem(trackNumber);
				}
				
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (havePhone() ||
								(ringtoneType !=
										RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(
									this, SetRingtoneService.class);
									
							intent.putExtra(
									"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM",
									item);
							
							intent.putExtra(
									"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							
							intent.putExtra(
									"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
									
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws for any type other than ringtone, notification or alarm; every caller in this class
	 * passes one of those three.
	 */
	private String getSoundTypeName(final int type) {
		int nameId;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
		
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}
	
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/** Shows the pause button while playing, otherwise the play button. */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isTrackPlaying = false;
		
		if (isPlaying) {
			isTrackPlaying = isPlayingCurrentPlaylist();
		}
		
		if (playButton == null) {
			playButton =
					(ImageButton) findViewById(
							R.id.play);
		}
		
		if (playButton != null) {
			playButton.setVisibility(
					(isTrackPlaying) ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton =
					(ImageButton) findViewById(
							R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(
					(isTrackPlaying) ? View.VISIBLE : View.GONE);
		}
	}

	/** Play the requested track. */
	private void playTrack(final int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)
				recyclerView.getAdapter();

		AudioItem audioItem = null;
		
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackNumber);
		}
		
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent audioServiceIntent =
					new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
			
			audioServiceIntent.putExtra(
					"com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
					trackNumber);
			
			startService(audioServiceIntent);

			// Dropping the cached title view makes the next refreshControls take the title from
			// the service again.
			trackTitleView = null;

			// When not yet bound, the play intent itself is used to bind, and serviceBinding stops
			// onStart from binding a second time; when bound, the controls refresh at once.
			if (!serviceBound) {
				serviceBinding = true;
			
				bindService(
						audioServiceIntent,
						audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
					// We already connected to the service so go
					// ahead and update our displayed info:
				refreshControls();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

		// Returns true if the named file exists in the audio cache.
	private boolean isTrackCached(String fileName) {
		return (audioCacheService != null) &&
				(fileName != null) &&
				(fileName.length() > 0) &&
				new File(audioCacheService.getPath(fileName)).exists();
	}
	
	/**
	 * Background task that brings the cache service's per-track states in line with the files on
	 * disk and with the player. The activity field must be set before execute, as startCacheSync
	 * does, and doInBackground reads the activity's fields from the worker thread. It returns
	 * whether any state changed, so onPostExecute knows whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
    	Audio442227 activity;
    	
		/**
		 * Synchronizes the cache state information with the audio
		 * system state information.
		 */
		@Override
		protected final Object doInBackground(Object[] paramArrayOfParams) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			
			// With no cache service nothing is checked and the task returns false.
			if ((playlist != null) && (activity.audioCacheService != null)) {
				boolean useCache = CacheSettings.isCacheEnabled();
				boolean enableBackgroundDownload =
						CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingCurrent = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as the
					// current item, so no row counts as current.
					AudioItem currentItem = (isPlayingCurrent) ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					
					int size = activity.playlist.size();
					
					for (int i = 0; (i < size) && !isCancelled(); ++i) {
						AudioItem item =
								activity.playlist.getItem(i);
						
						if (item == null) {
							continue;
						}
		
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheEntry =
									activity.audioCacheService.getItem(uri);
							
							// A cached entry loses its cached flag when caching is turned off or
							// its file is gone. An entry in the DOWNLOADED state without the flag
							// gets it when the file exists and drops back to NONE otherwise.
							if (cacheEntry.cached) {
								if (!(useCache &&
										activity.isTrackCached(
												uri))) {
									activity.audioCacheService.setCached(
											uri, false);
									changed = true;
								}
							} else if (cacheEntry.state ==
									CacheItem.CacheState.DOWNLOADED) {
								if (useCache &&
										activity.isTrackCached(
												uri)) {
									activity.audioCacheService.setCached(uri, true);
								} else {
									activity.audioCacheService.setState(
											uri,
											CacheItem.CacheState.NONE);
								}
								
								changed = true;
							}
							
							CacheItem.CacheState state = cacheEntry.state;
							
							// With background download enabled, QUEUED entries are queued again if
							// still cacheable and not live. PLAYING or STREAMING entries that are
							// no longer the playing track are marked STOPPED.
							if (enableBackgroundDownload &&
									(state == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() &&
										!item.type.isLive()) {
									activity.audioCacheService.queueDownload(
											item.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!isPlayingCurrent || !isCurrentTrack)) {
								activity.audioCacheService.setState(
										uri,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// The playing track's entry becomes STREAMING or PLAYING while playing and
						// PAUSED while paused; in any other player state its entry is left as it
						// is.
						if (isPlayingCurrent && isCurrentTrack) {
								// This is our current track.
							CacheItem.CacheState newState;
							
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							
							activity.audioCacheService.setState(uri, newState);
							changed = true;
						}
					}
				} else {
					// Without a connected audio service only the cached flag and the DOWNLOADED
					// state are reconciled with the files; every entry that passes the checks
					// below counts as changed.
					int size = activity.playlist.size();
					
					for (int i = 0; (i < size) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
		
						if (item == null) {
							continue;
						}
		
						String uri = item.uri;
						
						if (!activity.audioCacheService.contains(uri)) {
							continue;
						}
						
						CacheItem cacheEntry = activity.audioCacheService.getItem(uri);
		
						if (cacheEntry.cached) {
							if (useCache &&
									activity.isTrackCached(uri)) {
								continue;
							}

							activity.audioCacheService.setCached(uri, false);
						} else {
							if (cacheEntry.state !=
									CacheItem.CacheState.DOWNLOADED) {
								continue;
							}

							if (useCache &&
									activity.isTrackCached(uri)) {
								activity.audioCacheService.setCached(uri, true);
							} else {
								activity.audioCacheService.setState(
										uri, CacheItem.CacheState.NONE);
							}
						}
						
						changed = true;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(changed);
    	}

		@Override
		protected final void onCancelled() {
		}

		/** Refreshes the list if anything changed. */
		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the task was not cancelled and reported a change.
			Boolean changed = (Boolean) result;
			
			if (!isCancelled() && changed &&
					(activity.recyclerView != null)) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
	
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ids for the old-style managed dialogs that onCreateDialog and onPrepareDialog build and
	 * fill.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private LocalBroadcastManager localBroadcastManager;
	
		// Receives notification from SetRingtoneService of the result of
		// setting the ringtone.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
		
			if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

		// Receives notifications from PlaylistManager when a play list
		// is loaded, saved, or expanded.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
		
			if ("com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the playlist field is replaced, so the comparison is against the
				// playlist this screen showed until now.
				boolean applyToAudioService =
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode =
						getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getSavedShuffleMode();

				Playlist loadedPlaylist = Audio442227_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The repeat and shuffle modes are taken from the saved preferences, not from
					// the loaded file, so the user's choice always wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// The loaded playlist, now carrying the saved modes, is written back through
					// the manager.
					savePlaylist();
					
					if (applyToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					refreshControls();

					if ((audioService != null) && isPlayingCurrentPlaylist() &&
							(audioService.getState() ==
									AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) { 
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) { 
				// An expanded playlist is applied like a loaded one but not saved here, because
				// expandPlaylist already asks the manager to save after expanding; the refresh
				// animation stops in either case.
				boolean applyToAudioService =
						(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loaded = Audio442227_PlaylistManager.getLoadedPlaylist();
				
				if (loaded != null) {
					playlist = loaded;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (applyToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
					// The refresh action is no longer busy.
				stopRefreshAnimation();
			} else if (!"com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.broadcast.ERROR"
					.equals(action)) { 
				String message = intent.getStringExtra(
						"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");

				if (message != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(message);
					
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
							
						case ERROR_SAVING:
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

		// Hands a newly loaded playlist to the audio service, keeping the
		// current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.matches(playlist)) {
					// The service holds a different playlist, so it is left alone and the new one
					// is not handed over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int currentTrackIndex = servicePlaylist.getCurrentIndex();

					if ((currentTrackIndex == -1) ||
							!AudioItem.areSame(
									servicePlaylist.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);

							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(
										currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// The service's player state is copied into the new playlist before it is handed
				// over.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/** Expands the playlist. */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio442227_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander =
				new Playlist.PlaylistExpander(this);

		playlistExpander.path = "Audio442227/playlist_867437_245788_442227";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio442227_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio442227_track_files);
				
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio442227_track_titles);

		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio442227_track_descriptions);

		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio442227_track_types);

		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
				"Audio442227_playlist.json");
				
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
				
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, starts a cache sync,
	 * and scrolls to the row saved under "listIndex". With a connected service it then plays a
	 * launch-requested or pending track, but only when the service is stopped or paused on another
	 * playlist, so an active session on this playlist is not interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio442227));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist =
						playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without a pending auto-play the method returns here, before the flag is cleared.
				if (!pendingAutoPlay) {
					return;
				}

				boolean isSamePlaylist =
						playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}
	
	private Toast toast = null;
	
	/** Shows the message in the toast. */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
		// Sets the total time view in the player.
	private void setTotalTime(final String totalTime) {
		if (totalTimeView == null) {
			totalTimeView =
					(TextView) findViewById(
							R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

		// Sets the current time view in the player.
	private void setCurrentTime(final String currentTime) {
		if (currentTimeView == null) {
			currentTimeView =
					(TextView) findViewById(
							R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

		// Sets the track title view in the player.
	private void setTrackTitle(final String trackTitle) {
		statusText = trackTitle;
		
		if (trackTitleView == null) {
			trackTitleView =
					(TextView) findViewById(
							R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

		// Resets the seek bar and the current time.
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * A textColor of -1 means the color is taken from the toolbar theme; when that theme attribute
	 * resolves to 0, primaryColor keeps its current value. The secondary color starts equal to the
	 * primary and, when a toolbar theme exists, is derived from it by ThemeUtils. Buttons, titles
	 * and times are tinted with the primary color and the shuffle and repeat indicators with the
	 * secondary one.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = textColor;
			}
		} else {
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);

		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);

		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);

		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Starts a LOAD request for the saved playlist file, passing the largest acceptable age in
	 * milliseconds; onCreate passes 0 or one day and onRestart one day.
	 */
	private void loadPlaylistIfStale(long freshnessCutoffMillisecs) {
		Intent playlistManagerIntent = new Intent(
				"com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.action.LOAD",
				null,
				this,
				Audio442227_PlaylistManager.class);

		playlistManagerIntent.putExtra(
				"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
				"Audio442227_playlist.json");

		playlistManagerIntent.putExtra(
				"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
				freshnessCutoffMillisecs);

		startService(playlistManagerIntent);				
	}

	/**
	 * Records the pending action and track, then offers to open the system write-settings screen
	 * for this package. The screen's result arrives in onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS; Cancel or dismissing the dialog clears the pending action.
	 */
	private void startWriteSettingsRequest(
			final int actionType, final int trackNumber) {
		pendingPermissionType = actionType;
		pendingPermissionTrack = trackNumber;
		
		showConfirmDialog(getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							final DialogInterface dialogInterface,
							final int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(
												Settings.ACTION_MANAGE_WRITE_SETTINGS);
								
								Uri uri = Uri.parse(
										"package:com.jalvomex.nadadering.mobilelegends");

								intent.setData(uri);

								startActivityForResult(intent,
										REQUEST_CODE_WRITE_SETTINGS);

								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							final DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}
	
		/** Updates the seek bar and current time once a second while playing. */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			
			if (seekBar == null) {
				return;
			}
			
			int seekPosition =
					audioService.getCurrentPosition();
			
			if (seekPosition != -1) {
				seekBar.setProgress(
						seekPosition);
				setCurrentTime(
						TimeFormatter.format(
								seekPosition));
			} else {
				seekBar.setProgress(
						seekPosition);
				setCurrentTime(
						"0:00");
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};
	
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
		
	/**
	 * Before API 23 there is no separate write-settings grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canGo = true;
		
		if (Build.VERSION.SDK_INT >=
					Build.VERSION_CODES.M) {
			canGo = Settings.System.canWrite(this);
		}
		
		return canGo;
	}
	
	/**
	 * A missing TelephonyManager counts as having a phone, so only a device that reports
	 * PHONE_TYPE_NONE is treated as phoneless.
	 */
	private boolean havePhone() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() !=
					TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before the menu exists the request is only remembered in refreshSpinning, and
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(
					refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}
	
		// This gets called on startup even if we are in no-track mode so that we
		// can make sure the controls are properly configured.
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(
				R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		String currentTime = "0:00";
		
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				
				// The title is taken from the service only when there is no title view yet, no
				// status text, or the "no track" placeholder, so a title set by a broadcast or an
				// error message stays.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				} else {
					if (statusText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					} else if (statusText.equals(
							getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
				}
				
				int seekPosition = audioService.getCurrentPosition();
				
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					currentTime = TimeFormatter.format(seekPosition);
				} else {
					seekBar.setProgress(0);
				}
				
				setCurrentTime(currentTime);

				int trackLength = audioService.getDuration();
				String trackLengthString = "0:00";
				
				if (trackLength != -1) {
					trackLengthString = TimeFormatter.format(trackLength);
				}
				
				setTotalTime(trackLengthString);
				
				// Starts the once-a-second progress updates while playing.
				if (audioService.isPlaying()) {
						// Keep the time display updated while playing.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			
				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}
			
				@Override
				public void onProgressChanged(
						SeekBar bar, int progress, boolean fromUser) {
					// Only user drags seek, and only while the service plays this screen's
					// playlist; the time label follows the drag either way.
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTime(
									TimeFormatter.format(progress));
						}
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

			RecyclerView.Adapter adapter =
					recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
		// Track to play once the service is connected.
	private int autoPlayTrack = -1;

	/** Writes playlist state to the preferences. */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int savedIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();

			if (savedIndex == -1) {
				savedIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", savedIndex);
					
					if (playlist != null) {
						editor.putString(
								"playerState", playlist.playerState.name());
						editor.putInt(
								"currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * The check used throughout the class: true only when the service is connected and its
	 * playlist isSameAs this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && 
				(playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/** Saves the current playlist through the playlist manager. */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.action.SAVE",
				null,
				this,
				Audio442227_PlaylistManager.class);
		
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
				"Audio442227_playlist.json");
		Audio442227_PlaylistManager.setLoadedPlaylist(playlist);
				
		startService(intent);
	}

	/**
	 * The preference read falls back to OFF when the key is absent, and valueOf throws if a stored
	 * name is not a RepeatMode, so the fallbacks to the playlist, the service and OFF are used
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		
		if (prefs != null) {
			String modeString = prefs.getString(
					PLAYLIST_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());

			savedMode =
					Playlist.RepeatMode.valueOf(modeString);
		}

		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedMode = audioService.getRepeatMode();
			} else {
				savedMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return savedMode;
	}
				
	/**
	 * Same pattern as the repeat mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = getPlayerPrefs();
		
		if (prefs != null) {
			String modeString = prefs.getString(
					PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			savedMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		
		if (savedMode == null) {
			if (playlist != null) {
				savedMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedMode = audioService.getShuffleMode();
			} else {
				savedMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return savedMode;
	}
	
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
	
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences(
				"com.jalvomex.nadadering.mobilelegends.AudioActivity",
				Context.MODE_PRIVATE);
	}

		// Updates indicator of current repeat state.
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator =
				(ImageView)
						findViewById(R.id.indicator_repeat);
		
		if (indicator != null) {
			int colorAttr;
			Resources resources = getResources();
			
			switch (repeatMode) {
				default:
				case OFF:
					indicator.setImageDrawable(
							resources.getDrawable(
									R.drawable.ic_repeat_black_24dp));
					colorAttr = secondaryColor;
					
					indicator.setColorFilter(colorAttr,
							PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(
							resources.getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					colorAttr = primaryColor;
					
					indicator.setColorFilter(colorAttr,
							PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(
							resources.getDrawable(
									R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							ThemeUtils.getAttrColor(
									this,
									R.attr.colorPrimary));
					colorAttr = primaryColor;
					
					indicator.setColorFilter(colorAttr,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
		// Sets the repeat mode. This preserves the setting
		// so that the user's selection sticks between app runs.
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPlayerPrefs();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(
						PLAYLIST_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
			
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * The same click callback serves OK and Cancel, so callers switch on the button, and the
	 * cancel callback handles back-button and outside-touch dismissal.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener callback,
			DialogInterface.OnCancelListener cancelCallback) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	/** Sets the shuffle mode and stores it in the preferences. */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		Playlist oldPlaylist =
				(audioService != null) ?
						audioService.getPlaylist() :
						null;
		
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (oldPlaylist != null) {
			oldPlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!oldPlaylist.hasSameOrder(playlist)) {
						oldPlaylist.shuffle();
					}
				} else {
					oldPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPlayerPrefs();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(
						PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
			
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
		// Updates indicator showing whether we are playing
		// the play list in sequence or randomly.
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator =
				(ImageButton)
						findViewById(R.id.indicator_shuffle);
		
		if (indicator != null) {
			int colorAttr;
			Resources resources = getResources();
			
			// SHUFFLE keeps whatever icon is set and only changes the tint to the primary color.
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					indicator.setImageDrawable(
							resources.getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					colorAttr = secondaryColor;
					break;

				case SHUFFLE:
					colorAttr = primaryColor;
					break;
			}

			indicator.setColorFilter(colorAttr,
					PorterDuff.Mode.SRC_IN);
		}
	}

		// Fills the track info fields from the item and its stream metadata.
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String spaceString =
					System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle =
						item.title +
						spaceString +
						spaceString +
						metadata.getSongTitle();
			} else {
				trackInfoTitle =
						item.title;
			}

			trackInfoShoutcast = getString(
					(metadata.status != 0) ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + spaceString +
					getString(R.string.metadata_current_listeners,
						metadata.currentListeners,
						metadata.uniqueListeners) + spaceString +
					getString(R.string.metadata_peak_listeners,
						metadata.peakListeners) + spaceString +
					getString(R.string.metadata_max_listeners,
						metadata.maxListeners) + spaceString +
					getString(R.string.metadata_bitrate,
						metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Can be called from a fetch callback off the main thread: the task and item are cleared at
	 * once, while the dialog work is posted to the handler so it runs on the UI thread, where the
	 * progress dialog is replaced by the filled track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null uri never counts as new.
	 */
	private boolean isNewHtml(String uri) {
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	/**
	 * Set whenever bindService is called so onStart does not bind twice; onStop clears it only
	 * when the binding had completed.
	 */
	private boolean serviceBinding = false;

	private PlayerType streamType = PlayerType.STREAM;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442227_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After the write-settings screen returns, a granted permission resumes the stored sound
	 * action, which may still ask for storage permission; a refusal clears it.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent resultIntent) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) &&
						(pendingPermissionTrack != -1)) {
					startSetSound(
							pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		
		super.onActivityResult(
				requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Do button clicks. */
	@Override
	public void onClick(View button) {
		if (button == null) {
			return;
		}

		int buttonId = button.getId();

		if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent audioServiceIntent =
						new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());

				audioServiceIntent.putExtra(
						"com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
						(playlist != null) ?
								playlist.getCurrentIndex() :
								0);

				audioServiceIntent.putExtra(
						"com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE",
						0);

				startService(audioServiceIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				Intent audioServiceIntent =
						new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
				startService(audioServiceIntent);
			}
		} else if (buttonId == R.id.stop) {
			if (audioService != null) {
				Intent audioServiceIntent =
						new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
				startService(audioServiceIntent);
			}
		} else if (buttonId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent audioServiceIntent =
						new Intent(
								audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass());
				startService(audioServiceIntent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (buttonId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent audioServiceIntent =
						new Intent(
								audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
				startService(audioServiceIntent);
			} else {
				if (playlist != null) {
					playlist.next(
							Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (buttonId == R.id.indicator_shuffle) {
			if (getSavedShuffleMode() ==
					Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (buttonId == R.id.indicator_repeat) {
			Playlist.RepeatMode playlistRepeatMode = getSavedRepeatMode();
			
			switch (playlistRepeatMode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
								getString(
									R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
								getString(
									R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
								getString(
									R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/** Creates the activity. */
	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio442227_activity_title);

			// Inflate the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID as the inflated id lets the inflated layout keep its own root id.
			stub.setInflatedId(View.NO_ID);
			
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(
					R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(
					R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(
				R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(
				R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(
				R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton imageRepeatMode =
				(ImageButton) findViewById(
						R.id.indicator_repeat);

		if (imageRepeatMode != null) {
			imageRepeatMode.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelResId == -1) {
			labelResId = ColorUtils.getLabelResId(this);
		}
		
			// Restore state:
		boolean startImmediately;
		
		// startImmediately ends up true when the info dialog was showing or a fetch was pending,
		// which forces the playlist reload below to use a zero age cutoff.
		if (icicle != null) {
			startImmediately = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = startImmediately;
			lastBadHtml = icicle.getString("LastBad7Html");
			
			trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			
			if (trackInfoItem != null) {
				startImmediately = true;
			}
			
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = icicle.getBoolean(
					"StartProgressWhenActionReady");
			needRefresh = icicle.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = icicle.getBoolean(
					"PlaylistIsExpandable");
		} else {
			startImmediately = false;
		}

		Intent i = getIntent();
		
		// A recreated activity does not take the launch intent's track again.
		if (i != null && icicle == null) {
			autoPlayTrack =
					i.getIntExtra("AutoPlayTrack", -1);

			i.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		
		// When the manager is idle, an expandable playlist is loaded if stale and any other
		// playlist is built straight from the resource arrays and shown. When the manager is busy,
		// its broadcast will deliver the playlist; a fresh start only decides whether the refresh
		// item is needed, and an expansion in progress restarts the animation.
		if (!Audio442227_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Audio442227_track_types,
							R.array.Audio442227_track_files);
			
			if (playlistExpandable) {
				needRefresh = true;
				
				long cutoffAge;
				
				// When the track info dialog was showing or its fetch was in progress, the cutoff
				// is 0. Otherwise it is one day.
				if (!showingTrackInfo && !startImmediately) {
					cutoffAge = DateUtils.DAY_IN_MILLIS;
				} else {
					cutoffAge = 0;
				}
				
				loadPlaylistIfStale(cutoffAge);
			} else {
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
				
				playlistExpander.path =
						"Audio442227/playlist_867437_245788_442227";
				
				Playlist.PlaylistExpander loadedExpander =
						playlistExpander.fromResources(
								this,
								R.array.Audio442227_track_files,
								R.array.Audio442227_track_titles,
								R.array.Audio442227_track_descriptions,
								R.array.Audio442227_track_types);
		
				loadedExpander.source =
						Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode =
						getSavedShuffleMode();
				loadedExpander.repeatMode =
						getSavedRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();

				playlist = loadedExpander.build();
				refreshList();
			}
		} else {
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio442227_track_types,
						R.array.Audio442227_track_files);
				needRefresh = playlistExpandable;
			}
			
			if (Audio442227_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Runs after the stub is inflated so the control views exist to be tinted.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's OK and cancel both clear showingTrackInfo. Cancelling the progress dialog
	 * cancels the running fetch task and removes the dialog, so a later request builds a fresh
	 * one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView =
						LayoutInflater.from(this).inflate(
										R.layout.audio_track_info,
										null);
				
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface di, int which) {
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								final DialogInterface dlg) {
							showingTrackInfo = false;
						}
					}).create();

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog =
						new ProgressDialog(this);
	
				progressDialog.setMessage(getString(
								R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				
				return progressDialog;
	
			default:
				return super.onCreateDialog(id);
		}
	}

		// This just controls which items are visible in the options menu.
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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
		
			// If we don't currently need a refresh, the refresh
			// button is removed.
		if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(
				menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(
				this,
				(LinearLayout) findViewById(
						R.id.contentAdLayout));
	}

	/** Cancels the track info task. */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/** Custom toolbar menu was clicked. */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			default:
				break;
				
			case R.id.goto_current_track:
					// Scrolls to the current track only while the service is on this playlist and
					// not stopped; otherwise a toast says there is no current track.
					if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
						layoutManager.scrollToPosition(playlist.getCurrentIndex());
						handled = true;
						break;
					}
					Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					
					handled = true;
				break;

			// The shuffle items leave handled false, so after the mode is set they are also passed
			// to the base class.
			case R.id.shuffle_mode_off:
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							null);
					handled = true;
				}
				
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							null);
					handled = true;
				}
				
				break;

			// While the service has a prepared track, the share text comes from its now-playing
			// text plus the web uri; otherwise it is built from the playlist's current item, and
			// an empty result falls back to the label text.
			case R.id.share: {
				String nowPlayingText = "";
				
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					
					if ((title != null) && (title.length() > 0)) {
						if (!title.equals(
								getString(R.string.no_track))) {
							nowPlayingText =
									getString(
										R.string.listening_to,
										title);
						}
					}

					AudioItem currentItem =
							audioService.getCurrentItem();

					if (currentItem != null) {
						if (currentItem.hasWebUri()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
							
							nowPlayingText += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						nowPlayingText =
								buildNowPlayingText(
										playlist.getCurrentItem());
					}
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
						ColorUtils.getLabel(this, labelResId));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(intent);
				
				handled = true;
				break;
			}

			// The scroll position is saved before expanding, so refreshList can restore it once
			// the expanded list arrives.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
				
			case R.id.stop:
					// Stop whatever is playing.
				if (audioService != null) {
					Intent audioServiceIntent =
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(audioServiceIntent);
				}

				handled = true;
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

		// State is saved on every pause, so the list position survives whatever follows.
		savePlaylistState();

		retainingConfig = false;
	}

	/**
	 * For the info dialog each section is shown only when its text is non-empty, and headings and
	 * separator lines follow the text's visibility. For the progress dialog the fetch is started
	 * here, so it also restarts when a recreated activity shows the restored dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id,
			final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView =
							(TextView) trackInfoView.findViewById(
											R.id.title_text);
		
					if (textView != null) {
						textView.setText((trackInfoTitle != null) &&
								(trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(
										R.string.track_has_no_title));
					}
					
					View artistHeading = trackInfoView.findViewById(
							R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(
							R.id.artist_line);
					textView =
							(TextView) trackInfoView
									.findViewById(R.id.artist_text);
		
					if ((trackInfoArtist != null) &&
							(trackInfoArtist.length() > 0)) {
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
		
					View albumHeading = trackInfoView.findViewById(
							R.id.album_heading);
					View albumLine = trackInfoView.findViewById(
							R.id.album_line);
					textView =
							(TextView) trackInfoView
									.findViewById(R.id.album_text);
		
					if ((trackInfoAlbum != null) &&
							(trackInfoAlbum.length() > 0)) {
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

					View yearHeading = trackInfoView.findViewById(
							R.id.year_heading);
					View yearLine = trackInfoView.findViewById(
							R.id.year_line);
					textView =
							(TextView) trackInfoView
									.findViewById(R.id.year_text);
		
					if ((trackInfoYear != null) &&
							(trackInfoYear.length() > 0)) {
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

					View shoutcastHeading = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(
							R.id.shoutcast_line);
					textView =
							(TextView) trackInfoView
									.findViewById(R.id.shoutcast_text);
		
					if ((trackInfoShoutcast != null) &&
							(trackInfoShoutcast.length() > 0)) {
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
						
						if (shoutcastLine!= null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(
							R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(
							R.id.description_line);
					textView =
							(TextView) trackInfoView
								.findViewById(R.id.description_text);
		
					if ((trackInfoDescription != null) &&
							(trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView =
									(ScrollView) trackInfoView
											.findViewById(R.id.scrollview);

							if (scrollView != null) {
									// The scroll is posted so it runs after the dialog's layout,
									// when the ScrollView can reach the saved offset.
									scrollView.post(
											new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(
													0,
															trackInfoScrollY);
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
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = trackInfoItem;

			if (item != null) {
				// A live item fetches stream metadata unless its uri matches lastBadHtml, in which
				// case empty metadata is shown straight away.
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						
						MetadataFetchTask metadataTask =
								new MetadataFetchTask(new Audio442227$16(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
						return;
					}

					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				trackInfoItem = item;

				TrackInfoCallback receiver = new Audio442227$17(this, item);
					
				// Asset items read their info from an asset file descriptor; all other items use a
				// stream info task on the uri.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(receiver);
					trackInfoTask = assetTask;

					try {
						String infoItemUri = item.uri;
						// The playlist is still loading when a recreated screen prepares the
						// restored dialog; the asset then ends in the fallback below.
						String infoPath = (playlist != null) ? playlist.folder : null;
						
						// The asset path is the playlist folder, a slash and the item uri, or the
						// bare uri without a folder; for example folder "sounds" and uri "a.mp3"
						// give "sounds/a.mp3".
						if ((infoPath != null) &&
								!"".equals(infoPath)) {
							infoPath = infoPath + "/" + infoItemUri;
						} else {
							infoPath = infoItemUri;
						}
						
						assetTask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(infoPath)});
						return;
					} catch (IOException ioException) {
						ioException.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						
						if (handler != null) {
							handler.post(new Audio442227$18(this, item));
						}
						return;
					}
				}

				StreamInfoTask streamInfoTask =
						new StreamInfoTask(receiver);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] {item.uri});
				return;
			}

			// With no item, the removal and the error toast are posted so they run after this
			// prepare call returns.
			if (handler != null) {
				handler.post(new Audio442227$19(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the saved modes, so the menu always
	 * reflects the stored choice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item;
		SubMenu submenu;
		
		item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			submenu = item.getSubMenu();
			
			if (submenu != null) {
				item = submenu.findItem(
						(getSavedShuffleMode() ==
								Playlist.ShuffleMode.SEQUENTIAL) ?
										R.id.shuffle_mode_off :
										R.id.shuffle_mode_on);
			
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			submenu = item.getSubMenu();
			
			if (submenu != null) {
				int imenu =
						R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();

				switch (repeatMode) {
					default:
					case OFF:
						imenu = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						imenu = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						imenu = R.id.repeat_mode_all;
						break;
				}

				item = submenu.findItem(imenu);
				
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound action, and the track comes from pendingPermissionTrack; a
	 * denied or empty result does nothing, and the pending action is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ACTION_SET_RINGTONE:
				{
					if ((grantResults.length > 0) &&
							(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
						startSetRingtone(pendingPermissionTrack,
								RingtoneManager.TYPE_RINGTONE);
					}
				}
				
				break;
				
			case ACTION_SET_NOTIFICATION:
				{
					if ((grantResults.length > 0) &&
							(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
						startSetRingtone(pendingPermissionTrack,
								RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				
				break;
				
			case ACTION_SET_ALARM:
				{
					if ((grantResults.length > 0) &&
							(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
						startSetRingtone(pendingPermissionTrack,
								RingtoneManager.TYPE_ALARM);
					}
				}
				
				break;
				
			default:
				super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For expandable playlists, a list the manager last expanded is expanded again, and a saved
	 * one is reloaded when older than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

			// If we can expand the playlist, then update it if it is stale.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio442227_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
					// Define "stale" as more than a day.
				long storageAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylistIfStale(storageAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle icicle) {
		super.onRestoreInstanceState(icicle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back under the same keys; the dialog scroll offset is captured
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle saveState) {
		super.onSaveInstanceState(saveState);

		if (trackInfoItem != null) {
			saveState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		saveState.putString("LastBad7Html", lastBadHtml);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView =
						trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);
		saveState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		saveState.putBoolean("NeedRefreshAction", needRefresh);
		saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveState.putString("StatusText", statusText);
	}
	
	/** Binds the audio service and registers the receivers. */
	@Override
	protected void onStart() {
		super.onStart();

    	streamType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent audioServiceIntent =
					new Intent(
							"com.jalvomex.nadadering.mobilelegends.audio.action.START",
							null,
							this,
							AudioService.class);
			
			audioServiceIntent.putExtra(
					"com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE",
					0);

			bindService(
					audioServiceIntent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			// The cache service is bound under the same guard, so it is rebound only when the
			// audio service is.
			bindService(
					new Intent(this, AudioCacheService.class),
					cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
			
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
			
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync, unbinds, unregisters the receivers and drops the cached title and seek bar
	 * views so they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audio442227_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		// onServiceConnected starts the blink again after the next onStart.
		stopBlinking();
		
		stopRefreshAnimation();
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops only when the current time view has been found, and then leaves it visible so the time
	 * is not stuck hidden.
	 */
	void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {					
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Also clears the pending spin request, so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(
					refreshMenuItem);
		}

		refreshSpinning = false;
	}
	
	/** Applies the toolbar colors to the music controls. */
	@Override
	protected void onToolbarSwatchReady(int rgbColor, int textColor) {
		if (rgbColor != -1) {
			toolbarColor = rgbColor;
			LinearLayout controlBar =
					(LinearLayout)
							findViewById(R.id.music_controls);

				if (controlBar != null) {
					controlBar.setBackgroundColor(toolbarColor);
				}
		}
		
		applyThemeColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private int toolbarColor;
	
	/**
	 * Parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
		
	private int lastRotation = -1;
}
