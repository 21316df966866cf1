/*
 * Runs a playlist screen: it shows the tracks in a RecyclerView, drives playback through a bound
 * AudioService, and tracks per-track cache state through a bound AudioCacheService. onStart binds
 * both services and registers local broadcast receivers, and onStop undoes all of it;
 * onServiceConnected then works out which Playlist instance the screen and the service share, and
 * runs any requested auto-play. Playlists come from Audio442501_PlaylistManager intents (load,
 * expand, save), whose broadcasts replace the shown playlist and merge it into the service.
 * Shuffle and repeat modes live in shared preferences, and context-menu actions set ringtones
 * after permission checks, share tracks, or fetch track info into managed dialogs.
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
 * Serves as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener.
 */
public class Audio442501 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * IDs for the managed dialogs: GETTING_TRACK_INFO shows a spinner while a background task
	 * gathers data, and TRACKINFO shows the result; both are created in onCreateDialog and filled
	 * or started in onPrepareDialog.
	 */
	private static final int TRACKINFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	
	/**
	 * Context-menu group IDs. Each menu item carries the row position as its item ID, and
	 * onContextItemSelected switches on the group to pick the action.
	 */
	private static final int GROUP_RINGTONES = 1;
	private static final int GROUP_NOTIFICATION_SOUNDS = 2;
	private static final int GROUP_ALARM_SOUNDS = 3;
	private static final int GROUP_SHARE_TRACK = 4;
	private static final int GROUP_TRACK_INFO = 6;
	
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this screen and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private int controlsBackgroundColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheStatusTask cacheStatusTask;
	private View trackInfoView;
	/**
	 * These trackInfo fields hold the dialog's text between the fetch and onPrepareDialog, and go
	 * through the saved-instance bundle so a recreated dialog shows the same content and scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; non-null means a fetch is pending, so
	 * onSaveInstanceState stores it and onCreate restarts the fetch after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URL kept by the metadata task's error callback; hasNewHtml compares against it to skip
	 * fetching it again, and it survives recreation under the bundle key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts the spinner once refreshItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheBinding;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it through ColorUtils; it supplies the fallback label for share
	 * text.
	 */
	int labelResId = -1;
	/** Indicates the current item that a permission request is pending for */
	private int pendingPermissionType = -1;
	/**
	 * Row index paired with pendingPermissionType; both are reset to -1 on every path that ends
	 * the request.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already on
	 * screen.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tint until applyToolbarColors derives a color from the toolbar theme or from the
	 * palette swatch.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound follows the playback connection; serviceStarted keeps onStart and playTrack
	 * from binding a second time while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * These flags gate both the context-menu entries and the handlers that act on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, where the
	 * dialogs are shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1; it is cleared once it has
	 * been acted on.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Receives the playback service once bound and reconciles its playlist with the one shown
	 * here, so both can end up working on the same Playlist object.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service, and get() may return null, so every
			// later use checks audioService first.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			
			// Update the user interface
			refreshPlaybackUi();
			isProgressLoggingEnabled();
			
			// A service left paused on this playlist starts the blinking time display straight
			// away.
			if(audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if(playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				
				if(currentPlaylist != null && currentPlaylist.size() != 0) {
					// Use the service's playlist if it is the same one we are showing
					if(playlist.isSameAs(currentPlaylist)) {
						// Adopting the service's instance means index changes made by the service
						// show up in this screen's list and controls.
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						
						// Update the list adapter, too
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, takes the shown playlist as its
					// own.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCachingEnabled());
				}
				
				isCachingEnabled();
				
				// A track requested in the launch intent wins over the generic auto-play of track
				// 0, and both are consumed here so they run only once. As in refreshList, it starts
				// only when the service is stopped, or paused on another playlist.
				if(autoPlayTrack >= 0) {
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Shuffle and repeat icons are redrawn last, because getShuffleMode and getRepeatMode
			// may fall back to the service's values now that it is connected.
			updateModeIndicators();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Receives the cache service; startCacheSync needs cacheService set, so the first sync runs
	 * only from here.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			
			// useCache and mergeCache run before startCacheSync, so the sync works on the cache
			// files named here.
			cacheService.useCache("audio_cache.dat");
			cacheService.mergeCache("Audio442501_cache.dat");
			startCacheSync();
			isCachingEnabled();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only flags are cleared; cacheService keeps its last reference.
			cacheBound = false;
			cacheBinding = null;
			isCachingEnabled();
		}
	};
	
	// Toggles the current time on and off while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				// blinkOn starts false, so the first tick hides the time, the next shows it, and
				// so on until showCurrentTime stops the timer and forces it visible.
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Polls the service position once per second while playing, updating the seek bar and the
	 * current-time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(progressBar != null) {
					int currentTime = audioService.getCurrentPosition();
					// A position of -1 shows "0:00"; the seek bar gets -1, which ProgressBar
					// clamps to its minimum of 0.
					if(currentTime != -1) {
						progressBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						progressBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					
					// If we are still playing, update the current time again in a second
					if(audioService.isPlaying()) {
						// Each run schedules the next only while playing, so the chain ends when
						// playback pauses or stops; refreshPlaybackUi starts it again.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				
				isProgressLoggingEnabled();
			}
		}
	};
	
	/**
	 * Builds share text. Title "Song" with artist "A" and year "1999" but no album gives "Song (A,
	 * 1999)"; a web URI adds " " and the URI. An item without a title falls back to its URI, and
	 * the result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		
		if(item != null) {
			String title = item.title;
			
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if(hasArtist || hasAlbum || hasYear) {
					title += " (";
					
					if(hasArtist) {
						title += artist;
						
						if(hasAlbum) {
							title += ", " + album;
						}
						
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasAlbum) {
						title += album;
						
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasYear) {
						title += year;
					}
					
					title += ")";
				}
				
				if(item.hasWebUri()) {
					if(title.length() > 0) {
						title += " ";
					}
					
					title += item.uri;
				}
				
				result = title;
			} else {
				String uri = item.uri;
				
				if(uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, result);
	}
	
	/**
	 * Stores the request as pending, then either sets the sound at once (permission held), shows a
	 * rationale dialog, or asks the system. The ringtone type doubles as the permission request
	 * code that onRequestPermissionsResult maps back.
	 */
	private void requestPermissionAndSet(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = position;
		
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Types 1 and 2 pass through unchanged, but type 3 (alarm) becomes 4 for setRingtone
			// and getTypeLabel.
			switch(ringtoneType) {
				case 1: {
					setRingtone(position, 1);
					break;
				}
				case 2: {
					setRingtone(position, 2);
					break;
				}
				case 3: {
					setRingtone(position, 4);
					break;
				}
			}
			
			// The request finished synchronously, so nothing stays pending.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		} else {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingPermissionType holds the same value as ringtoneType here,
								// so the result arrives under the same request code as the direct
								// request below.
								ActivityCompat.requestPermissions(Audio442501.this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingPermissionType);
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},ringtoneType);
			}
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file; the result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.action.LOAD",null,this,Audio442501_PlaylistManager.class);
		
		loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME","Audio442501_playlist.json");
		loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMilliseconds);
		
		startService(loadIntent);
	}
	
	/**
	 * Fills the dialog fields for a live item from stream metadata. Artist, album and year are
	 * blanked, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		
		// This is a reference comparison, so only the exact object returned by
		// TrackMetadata.empty() counts as having no metadata.
		if(metadata != null && metadata != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			
			// With item title "Radio" and song title "Tune", the title becomes "Radio", two line
			// separators, then "Tune"; an empty song title leaves just "Radio".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
			
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the pending fields first so a later onSaveInstanceState does not restart the fetch,
	 * then posts the dialog work to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clear things to indicate that the task isn't pending execution
		pendingTask = null;
		pendingItem = null;
		
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the managed progress dialog instead of only hiding it,
					// so it is not restored when the activity is recreated.
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					
					fillTrackInfo(item, metadata);
					// A new result always opens scrolled to the top; only a recreated dialog
					// restores a saved offset.
					trackInfoScrollY = 0;
					
					// Show the dialog
					showingTrackInfo = true;
					showDialog(TRACKINFO_DIALOG_ID);
					
					hasNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * SEQUENTIAL resets the icon and tints it with the accent color; SHUFFLE keeps the current
	 * icon and uses the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if(shuffleIndicator != null) {
			int color;
			
			switch(shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				}
				case SHUFFLE: {
					color = primaryColor;
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			shuffleIndicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the shown playlist and to the service's playlist, redraws the icon,
	 * saves the mode under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		// Do the shuffle on the playlist we're showing
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// Do the shuffle on the playlist that's actually playing
		Playlist activePlaylist = null;
		
		if(audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		
		if(activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
			
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When hasSameOrder reports that the active playlist already matches the freshly
				// shuffled shown one, it is not shuffled a second time, so both keep the same
				// order.
				boolean alreadyShuffled = false;
				
				if(playlist != null) {
					alreadyShuffled = activePlaylist.hasSameOrder(playlist);
				}
				
				if(!alreadyShuffled) {
					activePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		// Save the state in a preference
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE",shuffleMode.name());
				// commit() writes synchronously, so a getShuffleMode call right after this returns
				// the new mode.
				editor.commit();
			}
		}
		
		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in the accent color; ONE_TRACK and ALL_TRACKS use the
	 * primary color, with the repeat-one icon for ONE_TRACK.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		
		if(repeatIndicator != null) {
			int color;
			
			switch(repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The SRC_IN filter applied after the switch replaces this one, so ALL_TRACKS
					// ends up tinted with primaryColor.
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			
			repeatIndicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Updates the service first and the shown playlist second, then redraws the icon and saves the
	 * mode under REPEAT_MODE, the key getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		// Update the repeat mode in the service's playlist
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		// Update the repeat mode in our playlist
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		// Save the state in a preference
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing by back or touch-outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}
	
	private void updatePlayPauseButtons(boolean playPauseState) {
		// playPauseState gives the state that we want to change to
		boolean buttonsPlaying = playPauseState && isPlayingCurrent();
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null) {
			if(buttonsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(pauseButton != null) {
			if(buttonsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private static boolean isPlaybackUiEnabled() {
		return true;
	}
	
	/**
	 * A cache entry counts as present only with a bound cache service, a non-empty path and an
	 * existing file at the location cacheService.getPath returns.
	 */
	private boolean isCachedFilePresent(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}
	
	/**
	 * A null URL counts as not new, so it is never fetched.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Stores the request as pending and asks the user to grant the write-settings permission on
	 * the system screen; onActivityResult resumes with requestPermissionAndSet if it was granted.
	 */
	private void requestWriteSettingsAndSet(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingTrackIndex = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
						// Request code 50 is the one onActivityResult checks for.
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	// Hands a freshly loaded playlist to the service, keeping the service's current track where possible
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist; a service with no playlist simply
		// takes the new one.
		if(audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			
			if(currentPlaylist != null) {
				Playlist.prepare();
				
				// If the service's playlist matches neither the shown playlist nor the new one,
				// the service is left playing what it has.
				if(!currentPlaylist.matches(playlist)) {
					if(!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					// The service's own index is trusted only if it points at the item the service
					// reports as current; otherwise the current item is looked up in the new
					// playlist by item and then by URI, and -1 means not found.
					int trackIndex = currentPlaylist.getCurrentIndex();
					
					if(trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if(currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					
					// An index that is not found (-1) leaves the new playlist's current index as
					// it was.
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				
				// Remember the playlist's state (paused/playing/stopped)
				newPlaylist.playerState = audioService.getState();
			}
			
			// startIndex is reset to 0 every time a playlist is handed to the service, as on every
			// other path in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private static boolean isProgressLoggingEnabled() {
		return false;
	}
	
	/**
	 * Sets primaryColor from the given text color, or from the toolbar theme when given -1, then
	 * derives accentColor as the theme's secondary text color. It tints the controls: primary for
	 * buttons and times, accent for the shuffle and repeat icons.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		// We get called with -1 if the automatic coloring isn't enabled
		if(toolbarTextColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,toolbarTheme));
				primaryColor = toolbarTextColor;
			}
		} else {
			primaryColor = toolbarTextColor;
		}
		
		// Without a toolbar theme the accent stays equal to the primary color.
		accentColor = primaryColor;
		
		int toolbarTheme = ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,toolbarTheme),primaryColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
		}
		
		TextView title = (TextView)findViewById(R.id.track_title);
		if(title != null) {
			title.setTextColor(primaryColor);
		}
		
		TextView time = (TextView)findViewById(R.id.time_current);
		if(time != null) {
			time.setTextColor(primaryColor);
		}
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleMode = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleMode != null) {
			shuffleMode.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatMode != null) {
			repeatMode.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
		}
		
		TextView duration = (TextView)findViewById(R.id.time_total);
		if(duration != null) {
			duration.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Checks mounted external storage, a valid row, a non-live item and (for ringtones) telephony,
	 * then hands the work to SetRingtoneService. Each failure shows a long toast and returns.
	 */
	private void setRingtone(int position, int type) {
		String storageState = Environment.getExternalStorageState();
		
		// We want read and write access
		if(Environment.MEDIA_MOUNTED.equals(storageState)) {
			if(playlist != null) {
				AudioItem item = null;
				
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if(item != null) {
					if(item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					
					// Type 1 is the ringtone, which is refused on a device that reports no phone
					// radio.
					if(!hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
					// The playlist's folder travels with the item so the service can find asset
					// files.
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTime(String title) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if(totalTimeView != null) {
			totalTimeView.setText(title);
		}
	}
	
	private static boolean isNowPlayingTextEnabled() {
		return true;
	}
	
	/**
	 * Selects the row, hands the shown playlist to the service and sends a play intent for that
	 * index. The item comes from the adapter, so without an adapter or a service nothing plays.
	 */
	private void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// Auto-play is switched off for every playback started from this screen.
			audioService.setAutoPlay(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
			
			startService(playIntent);
			
			// So that the title view is looked up again when the UI is refreshed
			titleView = null;
			
			// While unbound, the play intent is also used to bind; onServiceConnected then
			// refreshes the UI, so the refresh here is skipped.
			if(!serviceBound) {
				serviceStarted = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			refreshPlaybackUi();
		}
	}
	
	private void setCurrentTime(String title) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if(currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}
	
	/**
	 * Always false, so every setAutoPlay(isCachingEnabled()) call here passes false.
	 */
	private static boolean isCachingEnabled() {
		return false;
	}
	
	// The name for events logged by this activity
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Accepts only 1 (ringtone), 2 (notification) and 4 (alarm); any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int labelId;
		
		if(ringtoneType != 4) {
			switch(ringtoneType) {
				case 1:
					labelId = R.string.ringtone;
					break;
				case 2:
					labelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			labelId = R.string.alarm_sound;
		}
		
		return getString(labelId);
	}
	
	private void setTrackTitle(String title) {
		// statusText is kept alongside the view because the bundle, refreshPlaybackUi and the
		// broadcast receivers compare it with the no_track string.
		statusText = title;
		
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if(titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Builds a base playlist with the saved modes and hands it over through setLoadedPlaylist
	 * before starting the EXPAND request. The track resource arrays are passed by ID, and the
	 * result is saved after expanding.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442501_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio442501/playlist_867437_245788_442501";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio442501_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442501_track_files);
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442501_track_titles);
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442501_track_descriptions);
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442501_track_types);
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442501_playlist.json");
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// We're waiting for the playlist to expand, so we show the progress spinner instead of the refresh icon
		startRefreshSpinner();
	}
	
	/**
	 * Starts a CacheStatusTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync() {
		// Each call stores a new task in cacheStatusTask, and onStop cancels whichever one the
		// field holds.
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.activity = this;
		cacheStatusTask.execute();
	}
	
	/**
	 * Attaches the shown playlist to the list (creating the adapter the first time), starts a
	 * cache sync, restores the scroll position, then runs any pending auto-play.
	 */
	private void refreshList() {
		if(recyclerView == null) {
			return;
		}
		
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442501));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		
		// Restore the previous scroll position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if(settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if(playlist != null && audioService != null) {
			// If a track was requested when the activity was launched, play it now that the playlist has loaded
			if(autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			} else {
				// With no launch track and no generic auto-play pending, the method ends here.
				if(!autoPlayPending) {
					return;
				}
				
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			
			autoPlayPending = false;
		}
	}
	
	/**
	 * The mode preferences live in a named file, separate from the activity-private file that
	 * getPreferences returns for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
			// RepeatMode constant; a missing key yields OFF.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		// valueOf never returns null, so this fallback to the playlist, the service or OFF runs
		// only when getPrefs returns null.
		if(repeatMode == null) {
			// Read the current playlist's value, if it's set
			if(playlist != null) {
				return playlist.repeatMode;
			}
			
			// If there's no playlist, read it from the service
			if(audioService != null) {
				return audioService.getRepeatMode();
			}
			
			// If there's no service, use the default value
			repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences settings = getPrefs();
		if(settings != null) {
			// A missing PLAYLIST_MODE key yields SEQUENTIAL, and an unknown stored name makes
			// valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if(shuffleMode == null) {
			// Read the current playlist's value, if it's set
			if(playlist != null) {
				return playlist.shuffleMode;
			}
			
			// If there's no playlist, read it from the service
			if(audioService != null) {
				return audioService.getShuffleMode();
			}
			
			// If there's no service, use the default value
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Saves the first fully visible row, and the playlist's player state and current index, to the
	 * activity preference file; nothing is saved without a layout manager.
	 */
	private void savePlaylistState() {
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
			// as an empty list, so 0 is stored instead.
			if(index == -1) {
				index = 0;
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service is bound and is playing the same playlist as this screen;
	 * transport, seek and broadcast handling all depend on this check.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Before API 23 the permission is granted at install time, so the write is always allowed
		// there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
		// out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void startRefreshSpinner() {
		// If the menu item doesn't exist yet, start the spinner once it's created
		if(refreshItem != null) {
			// Expanding the refresh item's action view is what puts the spinner in place of the
			// icon.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	private void resetProgress() {
		if(progressBar == null) {
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if(progressBar != null) {
			progressBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	private void stopRefreshSpinner() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		progressWhenReady = false;
	}
	
	/**
	 * Looks up the seek bar each time, because onStop clears it. While this playlist is current it
	 * syncs max, position, times and title from the service and wires seeking; otherwise it resets
	 * everything to the idle "no track" state.
	 */
	private void refreshPlaybackUi() {
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		
		if(progressBar != null) {
			if(audioService != null && isPlayingCurrent()) {
				progressBar.setEnabled(true);
				
				if(audioService.isPrepared()) {
					progressBar.setMax(audioService.getDuration());
					// The service's now-playing text is used only when no title view is cached or
					// no real title is shown, so a newer title from a broadcast is kept.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentTime = audioService.getCurrentPosition();
					String s;
					
					if(currentTime != -1) {
						progressBar.setProgress(currentTime);
						s = TimeFormatter.format(currentTime);
					} else {
						progressBar.setProgress(0);
						s = "0:00";
					}
					
					setCurrentTime(s);
					
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					// Starts the one-second progress chain; a paused or stopped service leaves the
					// bar still.
					if(audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}
				
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so the progress updates made in code do not feed
						// back into the service.
						if(fromUser && audioService != null) {
							if(isPlayingCurrent()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.format(progress));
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
				return;
			}
			
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			showCurrentTime();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Hands the shown playlist over through setLoadedPlaylist before starting the SAVE request.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.action.SAVE", null, this, Audio442501_PlaylistManager.class);
		
		saveIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442501_playlist.json");
		
		Audio442501_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	private void startBlinking() {
		if(blinkHelper != null) {
			blinkHelper.start();
		}
	}
	
	/**
	 * Stops blinking and forces the time visible; it runs only once the time view has been looked
	 * up.
	 */
	void showCurrentTime() {
		if(blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if(position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// The item ID of each entry is the row position, which onContextItemSelected reads back;
		// track info is offered only when the row has an item.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if(ringtoneEnabled && hasPhoneService()) {
				menu.add(GROUP_RINGTONES, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if(notificationEnabled) {
				menu.add(GROUP_NOTIFICATION_SOUNDS, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if(alarmEnabled) {
				menu.add(GROUP_ALARM_SOUNDS, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if(shareEnabled) {
				menu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442501_activity_title);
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
	 * Request code 50 comes back from the write-settings screen opened by
	 * requestWriteSettingsAndSet. When the permission is now granted, the stored-permission step
	 * continues; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system's write settings screen
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestPermissionAndSet(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play restarts the shown playlist at its current index, and pause and stop forward to the
	 * service. Previous and next either move the service or, when another playlist is current,
	 * only move the selection here.
	 */
	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}
		
		int id = v.getId();
		
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, play starts from index 0.
				playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				
				startService(playIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if(id == R.id.prev) {
			// Jump to the previous track if this playlist is currently playing
			if(isPlayingCurrent()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			
			// Otherwise only move the selection in the list
			if(playlist != null) {
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if(id == R.id.next) {
			// Jump to the next track if this playlist is currently playing
			if(isPlayingCurrent()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			
			// Otherwise only move the selection in the list
			if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if(id == R.id.indicator_shuffle) {
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if(id == R.id.indicator_repeat) {
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			
			switch(repeatMode) {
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
	
	/**
	 * Uses the item ID as the row position and the group ID as the action; -1 and unknown groups
	 * go to the superclass. Every handled case returns true, even when its checks fail and nothing
	 * happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID holds the position of the track in the playlist
		int position = item.getItemId();
		
		if(position == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		if(groupId == GROUP_TRACK_INFO) {
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				
				if(selectedItem != null) {
					selectedItem.type.isLive();
					pendingItem = selectedItem;
					// Opening the progress dialog triggers onPrepareDialog, which starts the fetch
					// for pendingItem.
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			
			return true;
		}
		
		Intent intent = null;
		switch(groupId) {
			case GROUP_RINGTONES: {
				if(!ringtoneEnabled) {
					break;
				}
				
				// Without the write-settings permission the system screen comes first;
				// onActivityResult then resumes with the storage permission step.
				if(canWriteSettings()) {
					requestPermissionAndSet(1, position);
				} else {
					requestWriteSettingsAndSet(1, position);
				}
				
				return true;
			}
			case GROUP_NOTIFICATION_SOUNDS: {
				if(!notificationEnabled) {
					break;
				}
				
				if(canWriteSettings()) {
					requestPermissionAndSet(2, position);
				} else {
					requestWriteSettingsAndSet(2, position);
				}
				
				return true;
			}
			case GROUP_ALARM_SOUNDS: {
				if(!alarmEnabled) {
					break;
				}
				
				if(canWriteSettings()) {
					requestPermissionAndSet(3, position);
				} else {
					requestWriteSettingsAndSet(3, position);
				}
				
				return true;
			}
			case GROUP_SHARE_TRACK: {
				if(!shareEnabled) {
					break;
				}
				
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					
					if(selectedItem != null) {
						String trackText = describeTrack(selectedItem);
						
						// describeTrack always wraps its text in listening_to, and the fallback
						// label from ColorUtils covers an empty result.
						String shareString = (trackText.length() == 0) ? getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId)) : trackText;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareString);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if(intent != null) {
					startActivity(intent);
					return true;
				}
				
				break;
			}
			// Builds a pending play intent for this row, carrying a pending load intent for the
			// playlist file, and asks the cache to download the track and start that play intent
			// when done.
			case 11: {
				// Download the track into the cache and play it once it's there
				if(playlist == null) {
					break;
				}
				
				AudioItem selectedItem = playlist.getItem(position);
				
				if(selectedItem == null || !selectedItem.isCacheable() || selectedItem.type.isLive()) {
					break;
				}
				
				// Separate request codes from IdGenerator keep the load and play PendingIntents
				// apart.
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = selectedItem.title;
				
				Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				
				if(currentPlaylist != null) {
					playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				
				playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442501_PlaylistManager.getActionPrefix());
				
				if(title != null && !title.isEmpty()) {
					playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
				}
				
				Intent loadIntent = Audio442501_PlaylistManager.createLoadIntent(this, "Audio442501_playlist.json");
				playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				
				PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				
				if(playPendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				
				if(cacheService != null) {
					cacheService.download(selectedItem.uri, false, true, playPendingIntent);
				} else {
					// Without a bound cache service, the download goes through a started-service
					// intent that carries the same autoplay pending intent.
					Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", playPendingIntent);
					startService(downloadIntent);
				}
				
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 12: {
				// Download the track into the cache
				if(playlist == null) {
					break;
				}
				
				AudioItem selectedItem = playlist.getItem(position);
				
				if(selectedItem == null || !selectedItem.isCacheable() || selectedItem.type.isLive()) {
					break;
				}
				
				if(cacheService != null) {
					cacheService.queueDownload(selectedItem.uri);
					return true;
				}
				
				// If the service isn't running just yet, start it
				Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", selectedItem.uri);
				downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}
			case 13: {
				// Cancel a download
				if(playlist == null || cacheService == null) {
					break;
				}
				
				AudioItem selectedItem = playlist.getItem(position);
				
				if(selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
					return true;
				}
				
				break;
			}
			// Both groups start playback of the row, as a row tap does.
			case 14:
			case 15: {
				playTrack(position);
				
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause the track if it's the one playing
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				
				break;
			}
			case 17: {
				// Stop the track if it's the one playing
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				
				break;
			}
			case 18: {
				// Rewind the track to the beginning
				if(audioService != null && playlist != null) {
					boolean changed = false;
					
					// For the playing track the service seeks to 0; for the playing track or any
					// other row, the cache service's stored int for that URI is set to 0, and the
					// list is redrawn.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if(cacheService != null) {
							cacheService.setIntValue(playlist.getUri(position), 0);
						}
						
						changed = true;
					} else if(cacheService != null) {
						cacheService.setIntValue(playlist.getUri(position), 0);
						changed = true;
					}
					
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				
				break;
			}
			case 19: {
				// Delete the cached file
				if(playlist == null) {
					break;
				}
				
				AudioItem selectedItem = playlist.getItem(position);
				
				if(selectedItem != null) {
					if(cacheService != null) {
						cacheService.deleteFromCache(selectedItem.uri);
						return true;
					}
					
					Intent deleteIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", selectedItem.uri);
					startService(deleteIntent);
					return true;
				}
				
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}
	
	/**
	 * Inflates the controls, wires the buttons and list, and restores dialog and status state from
	 * the bundle. It then either requests a playlist load (expandable playlists), builds the
	 * playlist from resources, or waits on a load already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio442501_activity_title);
		
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the ID from its own layout instead of taking one
			// from the stub.
			musicControls.setInflatedId(View.NO_ID);
			
			if(musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// labelResId starts at -1 and is resolved here, before any share action can use it.
		if(labelResId == -1) {
			labelResId = ColorUtils.getLabelResId(this);
		}
		
		// If we're rebuilding from a previous state, check where we are with the metadata fetch
		boolean gettingTrackInfo;
		if(savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a fetch was cut off by recreation; the restored progress
			// dialog's onPrepareDialog starts it again.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		
		Intent launchIntent = getIntent();
		// A recreated screen does not read the launch request again, so it is not replayed.
		if(launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack",-1);
			launchIntent.getBooleanExtra("fromNotification",false);
		}
		
		// Cleared at every creation; only autoPlayTrack carries a launch request.
		autoPlayPending = false;
		
		// A load or expansion already running (such as across a rotation) is left alone; its
		// broadcast delivers the playlist to the new instance.
		if(!Audio442501_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio442501_track_types,R.array.Audio442501_track_files);
			
			if(playlistExpandable) {
				needRefresh = true;
				// A max age of one day, or 0 instead
				// while the track info dialog is shown or being fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build the playlist straight from the embedded track resources
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio442501/playlist_867437_245788_442501";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this,R.array.Audio442501_track_files,R.array.Audio442501_track_titles,R.array.Audio442501_track_descriptions,R.array.Audio442501_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				
				playlist = tracksExpander.build();
				
				// The locally built playlist goes straight to refreshList, since no broadcast will
				// deliver it.
				refreshList();
			}
		} else {
			// A fresh launch recomputes expandability; a recreated screen keeps the restored
			// values.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio442501_track_types,R.array.Audio442501_track_files);
				needRefresh = playlistExpandable;
			}
			
			if(Audio442501_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The display rotation is recorded at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyToolbarColors derive its colors from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyToolbarColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case TRACKINFO_DIALOG_ID: {
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			}
			case GETTING_TRACK_INFO_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the running task and clears the pending fields,
				// so no result dialog follows and nothing is restarted after recreation.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(pendingTask != null) {
							pendingTask.cancel(true);
							
							pendingTask = null;
							pendingItem = null;
							
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Shows share as an action when shareInMenu is set, and keeps the refresh item only when
	 * needRefresh is set, starting its spinner if that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// This three-argument overload belongs to the base activity.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdHelper.loadAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running info task and drops the service reference before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		// Kill the async task
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Handled items return true. Shuffle items and items needing a playlist that is missing also
	 * go to the superclass, and the method returns false only when the superclass does not handle
	 * them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean callParentHandler = false;
		
		if(itemId == R.id.goto_current_track) {
			// The jump is offered only when this playlist is the service's and the service is not
			// stopped; otherwise a toast explains why.
			if(isPlayingCurrent() && !audioService.isStopped()) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		} else if(itemId == R.id.refresh) {
			// The scroll position is saved first, so refreshList restores it after the expanded
			// playlist arrives.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else if(itemId == R.id.repeat_mode_all) {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				callParentHandler = true;
			}
		} else if(itemId == R.id.repeat_mode_off) {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				callParentHandler = true;
			}
		} else if(itemId == R.id.repeat_mode_single) {
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				callParentHandler = true;
			}
		} else if(itemId == R.id.share) {
			String trackText = "";
			
			// A prepared service supplies the text: its now-playing title (unless it is no_track)
			// plus the current item's web URI. Otherwise the shown playlist's current item is
			// described.
			if(audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				
				if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackText = getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem currentTrack = audioService.getCurrentItem();
				
				if(currentTrack != null && currentTrack.hasWebUri()) {
					if(trackText.length() > 0) {
						trackText += " ";
					}
					
					trackText += currentTrack.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				trackText = describeTrack(playlist.getCurrentItem());
			}
			
			String shareString = (trackText.length() == 0) ? getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId)) : trackText;
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
			startActivity(sendIntent);
		} else if(itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			callParentHandler = true;
		} else if(itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			callParentHandler = true;
		} else if(itemId == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else {
			callParentHandler = true;
		}
		
		if(callParentHandler) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Saves the list position and playlist state each time the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retained = false;
	}
	
	/**
	 * TRACKINFO: fills each section and hides those with empty text. GETTING_TRACK_INFO: starts
	 * the fetch that suits pendingItem (stream metadata, asset tags or stream tags), and every
	 * result path closes this dialog and opens TRACKINFO.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		
		switch(id) {
			case TRACKINFO_DIALOG_ID: {
				// Without showingTrackInfo set or an inflated view, the dialog keeps whatever it
				// showed last.
				if(!showingTrackInfo || trackInfoView == null) {
					break;
				}
				
				TextView tv;
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown together or hidden together,
				// depending on whether the text is non-empty.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(divider != null) {
						divider.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				labelView = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(divider != null) {
						divider.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				labelView = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(divider != null) {
						divider.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(divider != null) {
						divider.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				labelView = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if(divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after layout, once the description has a
						// height to scroll within.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if(divider != null) {
						divider.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID: {
				// Get track info
				final AudioItem newItem = pendingItem;
				
				if(newItem != null) {
					// Live items fetch stream metadata unless their URL failed before; a URL that
					// failed shows the dialog straight away with empty metadata.
					if(newItem.type.isLive()) {
						// Only fetch stream metadata if this url hasn't failed before
						if(hasNewHtml(newItem.uri)) {
							pendingItem = newItem;
							
							MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
								@Override
								public void onResult(TrackMetadata metadata) {
									showTrackInfo(newItem, metadata);
								}
								
								@Override
								public void onError(String html, int code) {
									// Only codes -3 and -1 keep the failed url, so it is not fetched again.
									if(code == -3 || code == -1) {
										lastBadHtml = html;
									}
								}
							});
							pendingTask = metadataTask;
							metadataTask.execute(new String[]{newItem.uri});
							return;
						}
						
						showTrackInfo(newItem, TrackMetadata.empty());
						return;
					}
					
					pendingItem = newItem;
					
					// Shared by the asset and stream tasks; returned tags win over the item's own
					// album, artist and year, while title and description always come from the
					// item.
					TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							pendingTask = null;
							pendingItem = null;
							
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
										
										// With no tags returned, album, artist and year come from
										// the item as well.
										trackInfoTitle = newItem.title;
										trackInfoAlbum = info != null ? info.album : newItem.album;
										trackInfoArtist = info != null ? info.artist : newItem.artist;
										trackInfoYear = info != null ? info.year : newItem.year;
										trackInfoShoutcast = "";
										trackInfoDescription = newItem.description;
										trackInfoScrollY = 0;
										
										showingTrackInfo = true;
										showDialog(TRACKINFO_DIALOG_ID);
									}
								});
							}
						}
					};
					
					if(newItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						pendingTask = assetTask;
						
						try {
							String fileName = newItem.uri;
							if(playlist == null) {
								throw new IOException("No playlist loaded");
							}
							String folder = playlist.folder;
							// Folder "music" and uri "a.mp3" open asset "music/a.mp3"; a null or
							// empty folder opens "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						} catch(IOException exception) {
							exception.printStackTrace();
							
							pendingTask = null;
							pendingItem = null;
							
							if(handler != null) {
								// A missing playlist or asset clears the pending fetch and posts
								// TrackInfoFallback instead.
								handler.post(new TrackInfoFallback(this, newItem));
							}
							return;
						}
					}
					
					StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
					pendingTask = streamInfoTask;
					streamInfoTask.execute(new String[]{newItem.uri});
					return;
				}
				
				// With nothing pending, the progress dialog is removed again, with an error toast. It
				// is posted so the removal runs after showDialog returns.
				if(handler != null) {
					// This runs when the dialog is shown with no pending item, such as after the
					// fetch already finished.
					handler.post(new TrackInfoErrorRunnable(this));
				}
				break;
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		
		if(shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			
			if(shuffleSubmenu != null) {
				int entryId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem currentEntry = shuffleSubmenu.findItem(entryId);
				
				if(currentEntry != null) {
					currentEntry.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		
		if(repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			
			if(repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int entryId = R.id.repeat_mode_off;
				
				switch(repeatMode) {
					case ONE_TRACK: {
						entryId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						entryId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				
				MenuItem currentEntry = repeatSubmenu.findItem(entryId);
				
				if(currentEntry != null) {
					currentEntry.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 are the ringtone types from requestPermissionAndSet; 3 maps to
	 * setRingtone type 4. A denial leaves the sound unset, and the pending request is cleared
	 * either way.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * When coming back to an expandable playlist, the manager's last status decides the next step:
	 * EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Audio442501_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			
			if(status == PlaylistStatus.SAVED) {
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
		// Flags that the activity is being recreated for a configuration change; onPause clears
		// it.
		retained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the pending fetch, the failed URL, the dialog fields and scroll offset, the refresh
	 * flags and the title. The keys must match the ones onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save the info, in case the rotation happened before the AsyncTask finished
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the bundle gets no offset and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type is read from preferences on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		
		// Bind to Service
		if(!serviceBound && !serviceStarted) {
			serviceStarted = true;
			
			Intent startIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Listen for broadcasts from Service
		if(audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		
		if(ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if(playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		// Populate UI with the current values from the service
		refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters all receivers. Cached views are cleared so
	 * the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if(playlistExpandable && !Audio442501_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if(cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// serviceStarted is reset only together with serviceBound, so a bind that has not
		// connected yet still blocks a second bind in onStart.
		if(serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;
		progressBar = null;
		
		stopRefreshSpinner();
		
		// The blink starts again from onServiceConnected after the next onStart binds.
		showCurrentTime();
	}
	
	/**
	 * backgroundColor -1 leaves the controls' background alone; the text color (possibly -1)
	 * always goes to applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if(backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		
		applyToolbarColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Success and error are reported by the service itself
			if(!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results: loaded and expanded playlists replace the shown one,
	 * a missing file triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the shown playlist is replaced, so it tests whether the service
				// was playing the old shown playlist, or had none.
				boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// When a playlist is loaded, we need to override the values in it with the ones we read from the preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio442501_PlaylistManager.getLoadedPlaylist();
				
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// The service merge runs before refreshList, so the current index it carries
					// over is already set when the list is redrawn.
					mergeWithServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					
					// Save the playlist, since it was changed
					savePlaylist();
					
					// A service that had the old shown playlist, or none, takes the new one even
					// if the merge kept its own.
					if(replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					isPlaybackUiEnabled();
					refreshPlaybackUi();
					isProgressLoggingEnabled();
					
					if(audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					
					isCachingEnabled();
				}
				return;
			}
			
			if("com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the track resources.
				expandPlaylist();
				return;
			}
			
			if("com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// When a playlist is expanded, we need to override the values in it with the ones we read from the preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio442501_PlaylistManager.getLoadedPlaylist();
				
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergeWithServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					
					if(replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					isCachingEnabled();
				}
				
				// The spinner stops even when no playlist was delivered.
				stopRefreshSpinner();
				return;
			}
			
			if(!"com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.jalvomex.nadadering.mobilelegends.Audio442501.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				
				if(status != null) {
					// PlaylistStatus.valueOf throws for a status string that is not one of its
					// constants.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch(playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
			isCachingEnabled();
		}
	}
	
	/**
	 * Ignores every broadcast unless this screen's playlist is the one the service plays, then
	 * updates the controls for state, position, title and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only do stuff if we're actually the current source
			if(!isPlayingCurrent()) {
				return;
			}
			
			if("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must be present and name a PlaybackState constant; valueOf
				// throws otherwise.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						showCurrentTime();
						
						if(progressBar != null) {
							progressBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						break;
					}
					// Stop resets the position and clears a real title, leaving the no_track text
					// in place.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						showCurrentTime();
						
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						isPlaybackUiEnabled();
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;
					}
					// Pausing keeps the position and starts the blinking time.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				
				// Every state change redraws the rows and starts a new cache sync, so each row's
				// playing, paused or streaming state follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
				return;
			}
			
			if("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
				// Before the seek bar has been looked up, position broadcasts are dropped.
				if(progressBar != null) {
					int newPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					progressBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
					return;
				}
				
				isProgressLoggingEnabled();
				return;
			}
			
			if("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				
				String nowPlayingText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
				if(nowPlayingText != null && nowPlayingText.length() != 0) {
					// Keep the stopped player's title empty unless nothing is set yet
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				
				setTrackTitle(nowPlayingText);
				return;
			}
			
			// Track-change broadcasts are not handled here; errors put their message in the title.
			if(!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)
					&& "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Must be set before execute(); doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio442501 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			
			if(currentPlaylist != null && activity.cacheService != null) {
				// With the cache disabled, storageReady is false, and every cached entry is marked
				// uncached.
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				
				if(activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when another playlist is playing, so no track
					// here counts as playing.
					AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						
						if(track != null) {
							String uri = track.uri;
							boolean isPlayingTrack = track.isSameAs(playingItem);
							
							if(activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								// A cached entry whose file is gone, or whose storage is not
								// ready, loses its cached flag.
								if(cacheItem.cached) {
									if(!(storageReady && activity.isCachedFilePresent(uri))) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageReady && activity.isCachedFilePresent(uri)) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								// The state read with cacheItem decides the next steps, so a
								// change made just above is not looked at again in this pass.
								CacheItem.CacheState status = cacheItem.state;
								
								if(downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if(track.isCacheable() && !track.type.isLive()) {
										activity.cacheService.queueDownload(track.uri);
									}
								} else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingTrack)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							if(isCurrentPlaylist && isPlayingTrack) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// cache state.
									if(!activity.audioService.isPaused()) {
										continue;
									}
									
									service = activity.cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								
								service.setState(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// With no playback service, only the cached-flag and downloaded-file checks
					// run.
					int count = activity.playlist.size();
					changed = false;
					
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						
						if(track != null) {
							String uri = track.uri;
							
							if(activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								if(cacheItem.cached) {
									if(storageReady && activity.isCachedFilePresent(uri)) {
										continue;
									}
									
									activity.cacheService.setCached(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									
									if(storageReady && activity.isCachedFilePresent(uri)) {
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
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			
			// Without a playlist or cache service the result is false, so onPostExecute leaves the
			// list alone.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
