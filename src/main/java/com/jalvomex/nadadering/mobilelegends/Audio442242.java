/*
 * Shows a playlist of audio tracks with transport, shuffle and repeat controls, and drives
 * playback by sending intents to a bound AudioService while a second binding to AudioCacheService
 * tracks downloaded copies. The playlist is either built from resource arrays or, when expandable,
 * loaded, expanded and saved by a playlist manager service that reports back through local
 * broadcasts. Bindings and receivers are set up in onStart and released in onStop, and
 * AudioServiceReceiver turns playback broadcasts into seek bar, time, title and button updates.
 * Shuffle and repeat modes persist in shared preferences, and ringtone requests pass through
 * permission prompts to SetRingtoneService.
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
import android.support.v4.view.MenuItemCompat;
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
import com.jalvomex.nadadering.mobilelegends.CacheItem.CacheState;
import com.jalvomex.nadadering.mobilelegends.Playlist.AdvanceReason;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistSource;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistExpander;
import com.jalvomex.nadadering.mobilelegends.Playlist.ShuffleMode;
import com.jalvomex.nadadering.mobilelegends.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * An activity that shows a playlist of audio tracks and controls their
 * playback through {@link AudioService}.
 */

public class Audio442242 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent named "material" can
	 * be reached from this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Primary colour delivered by onToolbarSwatchReady and painted as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;
	/**
	 * When true, the next point where both playlist and service are ready (service connection or
	 * adapter refresh) plays track 0 and clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * Row index taken from the launch intent's AutoPlayTrack extra, or -1 for none; it is reset to
	 * -1 as soon as it has been acted on, whether or not playback started.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Visibility the progress blinker applies on its next tick to the current-time text; each tick
	 * flips it.
	 */
	private boolean blinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheBinding cacheBinding;
	/**
	 * Playlist index of a set-as-sound request that is waiting for a permission, paired with
	 * pendingRequestCode; both go back to -1 when the request completes, is declined or is
	 * cancelled.
	 */
	private int pendingPermissionItem = -1;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Latest cache sync started by startCacheSync; onStop cancels this one and drops the
	 * reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * These flags decide which long-press menu entries are added and whether the selected action
	 * runs; the ringtone entry additionally needs a phone radio.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and carried
	 * through saved instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Track-info background task currently running, if any; cancelled when the loading dialog is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared with a live item's URI by isHtmlChanged; when they are equal the loading dialog
	 * skips the metadata fetch. It is written into and read back from the saved instance state.
	 */
	volatile String lastBadHtml;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Vertical scroll offset of the track-info dialog's scroll view, captured in
	 * onSaveInstanceState and reapplied when the dialog is prepared.
	 */
	int trackInfoScrollY;
	private SeekBar seekBar;
	/**
	 * Texts for the track-info dialog's sections; a null or empty value hides that section's
	 * heading, divider and text in onPrepareDialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;
	/**
	 * Item whose details the loading dialog should fetch; it is parcelled into the saved state so
	 * a recreated activity starts the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Last text passed to setTrackTitle; several paths compare it with the no_track string to
	 * decide whether the title may be replaced or blanked.
	 */
	private String statusText;
	/**
	 * Starts at -1 until onCreate asks ColorUtils for it; used as the fallback label when share
	 * text comes out empty.
	 */
	int labelResId = -1;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Menu group (1, 2 or 3) of a set-as-sound request waiting on a permission; it is also passed
	 * as the permission request code, which works because the group ids equal the storage request
	 * codes.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Replaced in onCreate by applyThemeColors; the active colour tints the transport buttons,
	 * title and times, the inactive one tints the shuffle and repeat indicators when their mode is
	 * off.
	 */
	private int activeColor = -536870913;
	/**
	 * Null while the options menu has no refresh item; showRefreshAnimation then only records the
	 * request in refreshing.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts it once the item is available.
	 */
	private boolean refreshing;
	private View trackInfoView;
	private int inactiveColor = -536870913;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * Single Toast created on first use by showToast; each new message replaces the text of this
	 * one.
	 */
	private Toast toast = null;
	private AudioService audioService;
	/**
	 * serviceBinding is set when a bind is requested so onStart does not bind a second time before
	 * onServiceConnected runs; onStop clears both flags only when bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True while the track-info dialog is on screen; its OK button and cancel reset it, it
	 * survives recreation, and while set onCreate loads the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * Set when a non-configuration instance is handed out and reset by the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the tracks come through the playlist manager rather than straight from resources;
	 * saved across recreation.
	 */
	private boolean playlistExpandable;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread and may touch views.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 if no default display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Returns a "listening to" text describing the supplied item, built from its
	 * title, artist, album and year, or from its URI if it has no title.
	 * @param item the item to describe, may be null.
	 * @return the text to share.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		
		if (item != null) {
			String trackTitle = item.title;
			final String artist = item.artist;
			final String album = item.album;
			final String year = item.year;
			// A field counts as present only when it is non-null and non-empty.
			boolean artistValid = (artist != null && artist.length() > 0);
			boolean albumValid = (album != null && album.length() > 0);
			boolean yearValid = (year != null && year.length() > 0);
			
			// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
			// with none of the three present the title stays "Song" with no parentheses.
			if (trackTitle != null && trackTitle.length() > 0) {
				if (artistValid || albumValid || yearValid) {
					trackTitle += " (";
					if (artistValid) {
						trackTitle += artist;
						if (albumValid) {
							trackTitle += ", " + album;
						}
						if (yearValid) {
							trackTitle += ", ";
							trackTitle += year;
						}
					} else if (albumValid) {
						trackTitle += album;
						if (yearValid) {
							trackTitle += ", ";
							trackTitle += year;
						}
					} else if (yearValid) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				
				nowPlayingText = trackTitle;
				// A web URI is appended after a single space, e.g. "Song (A) " followed by the
				// URI.
				if (item.hasWebUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				// Without a title the URI alone describes the item; with neither, the description
				// stays empty.
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				} 
			}
		}
		
		// The description, even when empty, is passed through the listening_to format string.
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Carries out a set-as-sound request for playlist index info, where whichKind 1, 2 or 3
	 * selects ringtone, notification or alarm. With storage permission it acts at once; without
	 * it, the request is kept in the pending pair and a permission request follows, first through
	 * a confirm dialog when the platform says a rationale should be shown.
	 * onRequestPermissionsResult then finishes the job.
	 */
	private void setItemAsSound(int whichKind, final int info) {
		// Recorded before the check so the permission callbacks know which item and kind to set.
		pendingRequestCode = whichKind;
		pendingPermissionItem = info;
		
		final int permissionCheck =
			ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			switch (whichKind) {
			case 1:
				setItemAsRingtone(info, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsRingtone(info, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsRingtone(info, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after a direct run so a later permission result cannot repeat the action.
			pendingRequestCode = -1;
			pendingPermissionItem = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio442242.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							// Cancel, or any button other than OK, drops the pending request.
							default:
								pendingRequestCode = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPermissionItem = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					whichKind);
			}
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * the age limit; the outcome returns as a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED,
	 * which makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent bindIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.action.LOAD",
			null, this, Audio442242_PlaylistManager.class);
		bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
			Audio442242_PLAYLIST_FILENAME);
		bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(bindIntent);
	}
	
	/**
	 * Receives the result of a track-info fetch for item: it clears the running task and pending
	 * item at once, then on the UI thread swaps the loading dialog for the info dialog. Live
	 * metadata adds the current song under the item title and builds a block of listener and
	 * bitrate figures; null or TrackMetadata.empty() leaves just the item title and an empty
	 * block, which hides that section.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata loadResult) {
		currentTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
				
					removeDialog(DIALOG_TRACK_INFO_LOADING);
					
					// TrackMetadata.empty() is compared by identity and means no stream statistics. A
					// nonzero status counts as online.
					if (loadResult != null && loadResult != TrackMetadata.empty()) {
						final String lineSep = System.getProperty("line.separator");
						String trackTitle = item.title;
						// Two line separators set the current song apart as its own paragraph
						// below the item title.
						if (loadResult.getSongTitle().length() > 0) {
							trackTitle += lineSep + lineSep + loadResult.getSongTitle();
						}
						trackInfoTitle = trackTitle;
						
						// The block lists online status, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						String shoutcastInfo = (loadResult.status != 0) ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
						shoutcastInfo += lineSep;
						shoutcastInfo += getString(R.string.metadata_current_listeners, loadResult.currentListeners,
							loadResult.uniqueListeners);
						shoutcastInfo += lineSep;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, loadResult.peakListeners);
						shoutcastInfo += lineSep;
						shoutcastInfo += getString(R.string.metadata_max_listeners, loadResult.maxListeners);
						shoutcastInfo += lineSep;
						shoutcastInfo += getString(R.string.metadata_bitrate, loadResult.bitrate);
						
						trackInfoShoutcast = shoutcastInfo;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are blanked so onPrepareDialog hides those three
					// sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly fetched dialog opens scrolled to the top; only a restored one
					// keeps its saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills the dialog from the trackInfo fields just set.
					showDialog(DIALOG_TRACK_INFO);
					isHtmlChanged(item.uri);
				}
			});
		}		
	}
	
	/**
	 * Updates the shuffle indicator icon to display current shuffle mode.
	 * 
	 * @param mode the current shuffle mode.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (mode) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// SHUFFLE leaves the current drawable in place and switches only the tint to the
				// active colour.
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Sets the shuffle mode for the player.
	 * 
	 * Persists the shuffle mode within the player preferences so it can be
	 * restored later.
	 * 
	 * @param mode the shuffle mode to use.
	 * @param userMessage a message to display to the user, or null to display no
	 *  message.
	 */
	private void setShuffleMode(ShuffleMode mode, String userMessage) {
		// The activity's playlist is reshuffled every time SHUFFLE is chosen, even if it was
		// already shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null; 

		// The service's copy is reshuffled only when its order differs from the activity
		// playlist's; when both are the same object it was just shuffled above, so its order
		// matches and it is not shuffled twice.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist != null ? 
					!servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		
		// Persists the shuffle mode setting.
		final SharedPreferences prefs = getPrefs();
		// getShuffleMode reads these preferences first, so this write decides the mode shown after
		// recreation and in the menus.
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		// Menu selections pass null, so only taps on the indicator show a toast.
		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}
	
	/**
	 * Updates the repeat indicator icon to match the supplied repeat mode.
	 * 
	 * @param repeatMode the current repeat mode.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			// OFF and any unlisted mode share the plain repeat icon in the inactive tint;
			// ONE_TRACK switches to the repeat-one icon.
			switch (repeatMode) {
			case OFF:
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;		
			}
		}				
	}
	
	/**
	 * Applies mode to the service and the activity playlist, updates the indicator, stores the
	 * mode under PREF_REPEAT_MODE for getRepeatMode, and shows userMessage when it is non-empty.
	 * Unlike shuffle, the service is told through its setRepeatMode call rather than through a
	 * field on its playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String userMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		
		// Persists the repeat mode setting.
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (userMessage != null && userMessage.length() > 0) {
			showToast(userMessage);
		}
	}
	
	/**
	 * Both buttons share one handler, which tells them apart by its which argument; dismissing
	 * with back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener handler,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Shows either the play or the pause button, according to the supplied
	 * player state.
	 * 
	 * @param isPlaying set to true to show the pause button while the activity's
	 *  playlist is playing, false to show the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing and while the service holds this activity's
		// playlist; playback of some other playlist leaves the play button visible.
		final boolean playingPlaylist = isPlaying && isPlaylistPlaying();
		// The buttons live in the inflated controls stub, so they are looked up on first use and
		// may be absent.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}			
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}
	
	/**
	 * True when currentUrl is non-null and differs from lastBadHtml; with lastBadHtml null, any
	 * non-null URL counts as changed.
	 */
	private boolean isHtmlChanged(String currentUrl) {
		return currentUrl != null && !(currentUrl.equals(lastBadHtml));
	}
	
	/**
	 * On connect it stores the service, refreshes the controls, restarts the pause blink, then
	 * either adopts the service's playlist or installs the activity's, and applies any pending
	 * auto-play before updating both mode indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The service instance is taken from the binder's reference; the checks that follow
			// allow for it being null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			
			// If the current playlist is paused, blink its progress timer.
			if (audioService != null && isPlaylistPlaying() &&
				audioService.getState() == PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			
			// If the service already holds a non-empty playlist the same as ours, the activity
			// switches to the service's object so index and order changes are shared with the
			// player; a non-matching service playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						// Every hand-over of a playlist in this class resets startIndex to 0 and
						// turns auto-play off before any play intent is sent.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					/* The service has no playlist (or an empty one), so load the
					 * activity playlist into the service/player.
					 */
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit auto-play track from the launch intent takes precedence over
				// autoPlayPending. Both are cleared after use so auto-play happens at most once
				// per launch. As when the list is refreshed, the track starts only on a stopped
				// service, or one paused on another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());	
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * On connect it stores the cache service, gives it the shared cache name and this screen's
	 * cache file, and starts a cache sync so the rows show current download states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.useCache("audio_cache.dat");
			audioCacheService.mergeCache(Audio442242_CACHE_FILENAME);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// The binding reference is dropped together with the connection.
			cacheBound = false;
			cacheBinding = null;
		}
	};
	
	/**
	 * Each tick hides or shows the current-time text, making the time of a paused track blink;
	 * blinkVisible starts false, so the first tick hides the text and the second shows it again.
	 */
	private BlinkTimer progressBlinker =
		new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (timeCurrentView != null) {					
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	
	/**
	 * Brings the cache states of the playlist's items in line with the cache
	 * service and the player.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Set by startCacheSync before execute; the background work reads the activity's playlist
		 * and services through it.
		 */
		Audio442242 owner;
			
		@Override
		protected final Object doInBackground(final Object...args) {
			boolean changed = false;
			
			if (owner.playlist != null && owner.audioCacheService != null) {
				// isWifi holds CacheSettings.isCacheEnabled() and hasNetwork holds
				// isAutoDownloadEnabled(); the checks below use them with those meanings.
				final boolean isWifi = CacheSettings.isCacheEnabled();
				final boolean hasNetwork = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					final boolean playerMatchesPlaylist =
						owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the player holds another playlist, AudioItem.empty() is compared in
					// place of the player's current item.
					final AudioItem currentItem =
						playerMatchesPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int size = owner.playlist.size();
					
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (owner.audioCacheService.contains(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								// A cached flag is kept only while caching is enabled and the file
								// exists, otherwise it is cleared; a finished download without the
								// flag is promoted to cached when the file is there, or reset to
								// NONE.
								if (cacheItem.cached) {
									if (!(isWifi && owner.cacheFileExists(uri))) {
										owner.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (isWifi && owner.cacheFileExists(uri)) {
										owner.audioCacheService.setCached(uri, true);
									} else {
										owner.audioCacheService.setState(uri, CacheState.NONE);
									}
									changed = true;
								}
								
								final CacheState state = cacheItem.state;
								// Queued items are queued again while auto-download is on, but
								// only cacheable, non-live ones; rows left PLAYING or STREAMING
								// that are no longer the player's current item drop back to
								// STOPPED.
								if (hasNetwork && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										owner.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
										(!playerMatchesPlaylist || !isCurrent)) {
									owner.audioCacheService.setState(uri, CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The player's current row gets STREAMING or PLAYING while playing and
							// PAUSED while paused, whether or not the cache service already had an
							// entry for its URI.
							if (playerMatchesPlaylist && isCurrent) {
								if (owner.audioService.isPlaying()) {
									owner.audioCacheService.setState(uri,
										owner.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setState(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					final int size = owner.playlist.size();
					
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (owner.audioCacheService.contains(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(isWifi && owner.cacheFileExists(uri))) {
										owner.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (isWifi && owner.cacheFileExists(uri)) {
										owner.audioCacheService.setCached(uri, true);
									} else {
										owner.audioCacheService.setState(uri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				// There is no audio cache service, so there are no cache items to maintain.
				final AudioCacheService service = owner.audioCacheService;
			}
			
			// The boxed flag tells onPostExecute whether any state changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			// Rows are redrawn only when a state changed and the task was not cancelled, for
			// example by onStop.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}		
	}

	/**
	 * Moves the seek bar and current-time text to the service position and reposts itself after
	 * 1000 ms while the service is playing; the loop ends once playback stops or onStop drops the
	 * seek bar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// A position of -1 means none is known, and the time text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442242_activity_title);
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
	 * Handles the return from the system write-settings screen: with the permission now held, the
	 * stored request is replayed through setItemAsSound, which still checks storage permission;
	 * without it the request is dropped. The superclass sees every result afterwards.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionItem != -1) {
					setItemAsSound(pendingRequestCode, pendingPermissionItem);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons. Play hands the activity playlist to the service and starts
	 * it at the playlist's current index; pause and stop send the matching actions. Previous and
	 * next go to the service only while it holds this playlist; otherwise they just move the
	 * playlist's current index and redraw the rows, without starting playback.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {				
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent bindIntent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
					startService(bindIntent);
					
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent bindIntent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(bindIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent bindIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(bindIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					final Intent bindIntent =
						new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(bindIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					final Intent bindIntent =
						new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(bindIntent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle icon was tapped; toggle shuffle mode.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat icon was tapped; advance repeat mode to next setting.
				RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}						
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION, are ignored; any other row starts
	 * playing from the service.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a row. Every entry carries the row position as its item id
	 * and the action as its group id, which onContextItemSelected splits apart again. Track info
	 * needs a non-null item, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}	        
		}
	}
	
	/**
	 * Reads the row position from the item id and the action from the group id; id -1 and unknown
	 * groups go to the superclass. Sound actions run through setItemAsSound when system settings
	 * are writable, otherwise through the write-settings prompt, which replays them on return.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = true;
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		Intent bindIntent = null;
		final int group = item.getGroupId();
		switch (group) {
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLive();
					// Showing the loading dialog makes onPrepareDialog read this item and start
					// the matching info task.
					pendingTrackItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_LOADING);
				}
			}
			break;
		case MENU_GROUP_SET_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setItemAsSound(group, position);
				} else {
					requestWriteSettingsFlow(group, position);
				}
			}
			break;
		case MENU_GROUP_SET_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setItemAsSound(group, position);
				} else {
					requestWriteSettingsFlow(group, position);
				}
			}
			break;
		case MENU_GROUP_SET_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setItemAsSound(group, position);
				} else {
					requestWriteSettingsFlow(group, position);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String nowPlayingText = buildNowPlayingText(selectedItem);
						// An empty description falls back to the screen's label.
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to,
								ColorUtils.getLabel(this, labelResId));
						}
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						startActivity(sendIntent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Downloads the row through the cache service together with a PendingIntent that sends the
		// play action for this row to AudioService, carrying the playlist id, manager prefix,
		// title and a second PendingIntent that reloads the saved playlist. When the cache service
		// is not bound, the same request goes to AudioCacheService as a DOWNLOAD intent.
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					// Fresh request codes keep these PendingIntents from being matched to earlier
					// ones for the same service, since extras alone do not distinguish
					// PendingIntents.
					final int requestCode = IdGenerator.next();
					final Playlist audioServicePlaylist = playlist;
					final String title = audioItem.title;					
					bindIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this,
						AudioService.class);
					bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
					bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
					if (audioServicePlaylist != null) {
						bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
							audioServicePlaylist.id);
					}
					bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
						Audio442242_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
					}

					Intent loadIntent = Audio442242_PlaylistManager.createLoadIntent(this, Audio442242_PLAYLIST_FILENAME);
					bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoPlayIntent =
						PendingIntent.getService(this, requestCode, bindIntent, 0);
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, 
								autoPlayIntent);
						} else {
							bindIntent =
								new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
							bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
							bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
								autoPlayIntent);
							startService(bindIntent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Queues a download only, with no playback; live and non-cacheable items are skipped.
		case MENU_GROUP_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (audioCacheService != null) { 
						audioCacheService.queueDownload(audioItem.uri);
					} else {
						bindIntent =
							new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
						bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
						startService(bindIntent);
					}
				}
			}
			break;
			
		case MENU_GROUP_CANCEL:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			
		case MENU_GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(audioItem.uri);
					} else {
						bindIntent =
							new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
						startService(bindIntent);
					}
				}				
			}
			break;

		// Restart and play both start the row from the service.
		case MENU_GROUP_RESTART:
		case MENU_GROUP_PLAY:
			playTrackAt(position);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
			
		// Pause and stop act only when the service holds this playlist and the row is its current
		// track; other rows are ignored.
		case MENU_GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					bindIntent =
						new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(bindIntent);
				}
			}
			break;
			
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null) {				
				if (playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					bindIntent =
						new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(bindIntent);
				}
			}
			break;
			
		case MENU_GROUP_REWIND:
			if (audioService != null && playlist != null) {
				boolean done = false;
				if (playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					// Rewinding the playing row seeks the player to 0 and also zeroes the value
					// the cache service keeps under the item's URI.
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setIntValue(playlist.getUri(position), 0);
					}
					done = true;
				} else if (audioCacheService != null) {
					audioCacheService.setIntValue(playlist.getUri(position), 0);
					done = true;
				}
				if (done) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	/**
	 * Inflates the controls, wires the buttons, sets up the list, restores dialog and refresh
	 * state, then obtains the playlist: an expandable one is requested from the playlist manager
	 * unless a load is already running, and a fixed one is built at once from the resource arrays
	 * and shown.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio442242_activity_title);
		
		// The controls layout sits in a ViewStub; with View.NO_ID the inflated view keeps whatever
		// id its layout root declares.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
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
		final ImageButton ivp = (ImageButton)findViewById(R.id.prev);
		if (ivp != null) {
			ivp.setOnClickListener(this);
		}
		final ImageButton ivn = (ImageButton)findViewById(R.id.next);
		if (ivn != null) {
			ivn.setOnClickListener(this);
		}		
		final ImageButton ivShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ivShuffle != null) {
			ivShuffle.setOnClickListener(this);
		}
		final ImageButton ivRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ivRepeat != null) {
			ivRepeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the list skip re-measuring itself when its rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelResId == -1) {
			labelResId = ColorUtils.getLabelResId(this); 
		}
		
		boolean needToGetTrackInfo = false;
		
		// A recreated activity restores dialog, title and refresh state; a saved pending item
		// means the loading dialog has to fetch again.
		if (savedInstanceState != null) {
			needToGetTrackInfo = showingTrackInfo =
				savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				needToGetTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			// A restored title is shown immediately.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshing = savedInstanceState.getBoolean(BUNDLE_KEY_REFRESHING);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
		}
		
		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested; a recreated activity does not take it again.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// While a load is already running its broadcast will deliver the playlist, so only the
		// expandable flags are set and any expansion animation resumed.
		if (!Audio442242_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio442242_track_types, R.array.Audio442242_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day is passed as maxAgeMillis. It becomes 0 when a track info dialog is being
				// restored or fetched.
				long maxAgeMillis = !showingTrackInfo && !needToGetTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAgeMillis);
			} else {				
				// A fixed playlist is built synchronously from the four resource arrays with the
				// stored shuffle and repeat modes, and the adapter is attached straight away.
				PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = Audio442242_FILE_KEY;
				PlaylistExpander resourceExpander = expander.fromResources(this, 
						R.array.Audio442242_track_files,
						R.array.Audio442242_track_titles,
						R.array.Audio442242_track_descriptions,
						R.array.Audio442242_track_types);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();				
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, 
					R.array.Audio442242_track_types,
					R.array.Audio442242_track_files);
			}
			if (Audio442242_PlaylistManager.isExpanding(this)) {
				showRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));		
		
		// Rotation stays -1 when no default display is returned.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors take its colours from the toolbar theme until the swatch
		// arrives.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs: the track-info dialog, whose content onPrepareDialog fills
	 * each time it is shown, and an indeterminate loading dialog. Dismissing the info dialog with
	 * OK or cancel clears showingTrackInfo; cancelling the loading dialog cancels the running
	 * task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Context context = this;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(context);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// text views and scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(context)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
				.create();
		case DIALOG_TRACK_INFO_LOADING:
			final ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// With no task running, the cancel listener leaves the dialog to the
						// platform's own dismissal.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;	
							removeDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
				});		    
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the options menu, pins the share action as an icon or removes it, and keeps the
	 * refresh item only when needRefreshAction is set; a refresh requested before the menu existed
	 * starts its animation here. The superclass overload takes the inflater and false as extra
	 * arguments.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
	}
	
	/**
	 * Cancels any track-info task and drops the service reference; the bindings were already
	 * released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position and then re-expands the playlist; share builds the
	 * now-playing text; stop sends the stop action; shuffle and repeat items set the modes without
	 * a toast. Unhandled ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled = false;
		final Context context = this;
		// Handle item selection
		switch (itemId) {
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			String nowPlayingText = "";
			
			// The service's title is preferred unless it is the no-track text, and the URI is
			// appended for shareable items. Otherwise the playlist's current item is described,
			// and the fallback label is used when nothing else is available.
			if (audioService != null && audioService.isPrepared()) {
				String currentTrackTitle = audioService.getNowPlayingText();
				if (currentTrackTitle != null && currentTrackTitle.length() > 0) {
					if (!(currentTrackTitle.equals(getString(R.string.no_track)))) { 
						nowPlayingText = getString(R.string.listening_to, currentTrackTitle);
					}
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasWebUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent bindIntent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(bindIntent);
			}
			handled = true;
			break;
		// The shuffle items leave handled false, so the superclass is also called for them.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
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
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Scrolls to the current row only while the service holds this playlist and is not
		// stopped; otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			if (isPlaylistPlaying() && !audioService.isStopped()) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
				handled = true;
				break;
			}
			Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll and playlist state on each pause so they are available when the screen
	 * returns.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackPosition();
		
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or for the loading dialog starts a
	 * background fetch chosen by item type: live streams get MetadataFetchTask unless their URI
	 * equals lastBadHtml, assets get AssetInfoTask on a descriptor opened relative to the playlist
	 * folder, and other items get StreamInfoTask. Results come back through listener and callback
	 * objects.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {			
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString(R.string.track_has_no_title));
					}
					// Each section shows its heading, divider and text only when its value is
					// non-empty, and hides all three otherwise.
					final View artistTitle = trackInfoView.findViewById(R.id.artist_heading);										
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistTitle != null)
							artistTitle.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistTitle != null)
							artistTitle.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					final View albumTitle = trackInfoView.findViewById(R.id.album_heading);	
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumTitle != null)
							albumTitle.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumTitle != null)
							albumTitle.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					final View yearTitle = trackInfoView.findViewById(R.id.year_heading);										
					final View yearLine = trackInfoView.findViewById(R.id.year_line);										
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearTitle != null)
							yearTitle.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearTitle != null)
							yearTitle.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					final View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);										
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);										
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastTitle != null)
							shoutcastTitle.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastTitle != null)
							shoutcastTitle.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					final View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionTitle != null)
							descriptionTitle.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);						
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll is applied in a posted runnable, after the new
								// text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionTitle != null)
							descriptionTitle.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}					
				}
			}
		} else if (id == DIALOG_TRACK_INFO_LOADING) {
			if (pendingTrackItem != null) {
				
				final AudioItem item = pendingTrackItem;
				final boolean isLive = item.type.isLive();
				
				if (isLive) {
					// A live URI equal to lastBadHtml skips the network fetch and shows the info
					// with empty metadata.
					if (isHtmlChanged(item.uri)) {
						pendingTrackItem = item;
						final String url = item.uri;
						final AudioResultListener listener = new AudioResultListener(this, item);
						final MetadataFetchTask task = new MetadataFetchTask(listener);
						currentTask = task;
						task.execute(new String[]{url});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					final TrackInfoCallback callback =
						new TrackInfoResultCallback(this, item);

					if (item.isAsset()) {
						boolean success = true;
						
						try {
							// Asset.
							final AssetInfoTask task = new AssetInfoTask(callback);
							currentTask = task;
							
							// Asset paths are relative to the playlist folder when one is set:
							// folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
							String title = item.uri;			
							String folder = (playlist != null) ? playlist.folder : null;
							
							if (folder != null && !("".equals(folder))) {
								title = folder + "/" + title;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(title);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException io) {
							success = false;
							io.printStackTrace();
						}
				
						// A failed asset open clears the task and pending item so nothing retries,
						// then posts the tag callback with no tags for the item.
						if (!success) {
							currentTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										callback.onTrackInfo(null);
									}
								});
							}
						}						
					} else {
						final StreamInfoTask task = new StreamInfoTask(callback);
						currentTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, an error runnable is posted instead of a fetch.
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is shown; repeat falls back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {    		
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int itemId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? 
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = shuffleSubMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				
				RepeatMode repeatMode = getRepeatMode();				
				int itemId = R.id.repeat_mode_off;
				
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				
				MenuItem subItem = repeatSubMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
				
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Completes a pending set-as-sound request once storage permission is granted, using the
	 * request codes 1 to 3 that setItemAsSound sends. The pending pair is cleared afterwards
	 * whatever the outcome, including for codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
			// An empty grant array counts as not granted.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingPermissionItem = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart, a playlist that finished expanding is expanded again, and a saved one
		// is reloaded with a one-day limit.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio442242_PlaylistManager.readStatus(this);
			// Any other status leaves the current playlist as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Sets retainingInstance; the next onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the dialog, refresh and title state that onCreate restores; the info dialog's current
	 * scroll offset is read here so a recreated dialog reopens at the same place.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);		
		outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);		
		outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_KEY_REFRESHING, refreshing);
		outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds to AudioService and AudioCacheService unless a bind is already outstanding, registers
	 * each of the three local receivers not yet registered, and refreshes the controls. The
	 * playback state broadcasts go to AudioServiceReceiver and the manager's results to
	 * PlaylistManagerReceiver.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent bindIntent =
				new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			// The cache binding sits behind the same guard, so both bindings are requested
			// together.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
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
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}			
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Before the first connection audioService is null, so this shows the idle controls;
		// onServiceConnected refreshes them again.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already under way, cancels the cache sync,
	 * unbinds both services, unregisters the receivers, and drops the title view and seek bar.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Audio442242_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(serviceConnection);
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
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropped so the next lookups find the views again, and so the progress loop stops
		// rescheduling.
		trackTitleView = null;
		seekBar = null;
		
		// onServiceConnected starts the blink again after the next onStart.
		stopBlinking();
		
		stopRefreshAnimation();
	}
	
	/**
	 * Receives colours picked for the toolbar: a primary other than -1 becomes the controls'
	 * background, and the accent goes to applyThemeColors, where -1 falls back to the theme's text
	 * colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			} 
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}	
	
	@Override
	protected void setContentView() {		
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Turns AudioService broadcasts into UI updates, but only while the service holds this
	 * activity's playlist; broadcasts for any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}
			
			if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackState =
					intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise,
				// including for a missing extra.
				final PlaybackState state = PlaybackState.valueOf(playbackState);
				switch (state) {
				case Stopped:					
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopping blanks any title other than the no-track text.
					if (statusText != null &&
						!(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}				
					break;
				// A paused track's time blinks until playback resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// While a track prepares, the pause button shows and the bar and time reset for
				// the new track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
					stopBlinking();
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Each state change redraws the rows and reconciles cache states, since the
				// current row's state follows the player's.
				startCacheSync();
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seek =
						intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					final String timeStr = TimeFormatter.format(seek);
					setCurrentTimeText(timeStr);
				}
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; non-empty text is blanked while the
				// service is stopped and a title other than no-track is showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getState() == PlaybackState.Stopped &&
					statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}
				
				setTrackTitle(text);
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
				final String errorMessage =
					intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
			}
		}		
	}
	
	/**
	 * Reacts to playlist manager results. LOADED and EXPANDED install the delivered playlist with
	 * the stored modes, sync it into the service and rebind the adapter; LOADED also saves it and
	 * refreshes the controls. NOT_LOADED starts an expansion, and an expansion error stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Evaluated before the playlist field is replaced: true when the service has no
				// playlist or one the same as the old activity playlist, false when there is no
				// service.
				boolean isActivityPlaylistInService = 
					(audioService != null) ? 
						(audioService.getPlaylist() != null ? 
								audioService.getPlaylist().isSameAs(playlist) : 
									true) : 
						false;

				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist audioPlaylist =
					Audio442242_PlaylistManager.getLoadedPlaylist();
				
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					// The stored modes replace whatever the delivered playlist carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();		
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());	
					savePlaylist();
					// When the service held the old playlist or none, the new object is installed
					// again after saving.
					if (isActivityPlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;					
					}
					refreshPlaybackUi();
					
					// If the current playlist is paused, blink its progress timer.
					if (audioService != null && isPlaylistPlaying() &&
						audioService.getState() == PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isActivityPlaylistInService =
					(audioService != null) ? 
							(audioService.getPlaylist() != null ? 
									(audioService.getPlaylist().isSameAs(playlist)) : 
									true) : 
							false;
				
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist audioPlaylist =
					Audio442242_PlaylistManager.getLoadedPlaylist();
				
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());	
					if (isActivityPlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;					
					}
				}
				stopRefreshAnimation();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String status =
					intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a STATUS value that is not a PlaylistStatus name.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);					
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}		
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's current
	 * track selected in it where possible.
	 */
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		// Hands a freshly loaded playlist to the service. Callers have already set the playlist
		// field to loadedPlaylist, so matches(playlist) checks whether the service already holds
		// that object.
		if (audioService != null && loadedPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// A service playlist that is a different list altogether is left untouched and
					// nothing is installed.
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// Example: if index 3 of the service playlist no longer holds the player's
					// item, that item is looked up in the loaded list first as the same item, then
					// by URI, and the loaded list's current index moves to where it is found.
					int newCurrentIndex = servicePlaylist.getCurrentIndex();
					if (newCurrentIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex),
							audioService.getCurrentItem())) {
						// The item at the current index is not the one the player has;
						// look the player's item up in the loaded playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newCurrentIndex = loadedPlaylist.indexOf(currentItem);
							if (newCurrentIndex == -1) {
								newCurrentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newCurrentIndex = -1;
						}
					}
					
					// An item not found, index -1, leaves the loaded playlist's current index as
					// it was.
					if (loadedPlaylist.isValidIndex(newCurrentIndex)) {
						loadedPlaylist.setCurrentIndex(newCurrentIndex);
					}
				}
				// The loaded playlist takes the player's state so savePlaybackPosition records it.
				loadedPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Stops the current time text from blinking, and restores its visibility.
	 */
	void stopBlinking() {
		if (progressBlinker != null) {
			if (timeCurrentView != null) {
				progressBlinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}	
	/**
	 * Records title as statusText even when the view cannot be found, so the comparisons and saved
	 * state follow what was requested.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Updates the text for the currently playing track time.
	 * @param timeStr the current time in string format
	 */
	private void setCurrentTimeText(final String timeStr) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeStr);
		}
	}
	
	/**
	 * Updates the text for the total track time.
	 */
	private void setTotalTimeText(final String timeStr) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeStr);
		}
	}
	
	/**
	 * Brings the controls in line with the service. When the service holds this playlist the bar
	 * is enabled and, once the track is prepared, given its duration, position and times, with the
	 * progress loop started while playing. Otherwise the controls return to an idle, disabled
	 * state showing the no-track title.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on each call because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title is set
					// or it shows the no-track text, so an error message stays visible.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					String timeStr = "0:00";
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeStr = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeStr);
					int timeTotal = audioService.getDuration();
					timeStr = timeTotal != -1 ? 
						TimeFormatter.format(timeTotal) : "0:00";
					setTotalTimeText(timeStr);
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only touch changes reach the player, and only while the service holds this
				// playlist; the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
								if (fromTouch && audioService != null) {
									if (isPlaylistPlaying()) {
										audioService.seekTo(progress);
									}
									String timeStr = TimeFormatter.format(progress);
									setCurrentTimeText(timeStr);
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
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Builds the name "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}
	
	/**
	 * Maps a RingtoneManager type to its label string; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		int labelId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}
	
	/**
	 * Sets the specified audio item as the supplied type of ringtone
	 * (i.e. main ringtone, notification, or alarm).  Fails if external storage is
	 * not currently mounted (e.g. the SD card doesn't exist or isn't
	 * accessible).
	 * 
	 * @param info the index of the item in the current playlist
	 *  that should be set as the specified ringtone.
	 * @param type the RingtoneManager type of the ringtone to set.
	 */
	private void setItemAsRingtone(int info, int type) {	
		boolean storageExists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!storageExists) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(info)) ? playlist.getItem(info) : null;
				if (audioItem != null) {
					boolean isLive = audioItem.type.isLive();
					if (isLive) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						// Only a ringtone needs a phone radio; notification and alarm sounds can
						// be set without one.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The service gets the item, the playlist folder and the type;
							// SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
							// broadcasts.
							final Intent bindIntent = new Intent(this, SetRingtoneService.class);
							bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM",
								audioItem);
							bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE",
								type);
							startService(bindIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}	

	/**
	 * Makes position current, hands the playlist to the service and sends a play action for that
	 * index, then refreshes the controls. If the binding had lapsed the play intent is also used
	 * to bind again, and onServiceConnected does the refresh instead. With no adapter item at
	 * position or no service, only the current index moves.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The adapter's item is read only to confirm that the row exists.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent bindIntent =
				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
			startService(bindIntent);
			
			// The title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards, first giving the manager a freshly built playlist with this screen's path,
	 * source, modes and owner class. The result arrives as PLAYLIST_EXPANDED, whose handling stops
	 * the animation started here.
	 */
	private void expandPlaylist() {
		final Intent bindIntent =
			new Intent("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio442242_PlaylistManager.class);
		final PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = Audio442242_FILE_KEY;
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio442242_PlaylistManager.setLoadedPlaylist(expander.build());		
		
		bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio442242_track_files);
		bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio442242_track_titles);
		bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio442242_track_descriptions);
		bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio442242_track_types);
		bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", 
			Audio442242_PLAYLIST_FILENAME);
		bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
			true);
		
		startService(bindIntent);
		showRefreshAnimation();
	}
	
	/**
	 * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync() {
		// Each call starts a new task and replaces the reference; results reach the list only if
		// that task was not cancelled.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * Shows the current playlist in the list, creating the adapter on first use, then starts a
	 * cache sync and scrolls back to the saved row. Pending auto-play starts only when the service
	 * is stopped or paused on a different playlist, so a session paused on this list keeps its
	 * track.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The activity serves as context and as both the click and the context menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442242));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);		
		if (prefs != null) {
			// The first fully visible row stored by savePlaybackPosition, or 0 when none was
			// stored.
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}			
		}
		// Start any pending auto play once both the playlist and the service are available.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameTrackAsPlayer = playlist.isSameAs(audioService.getPlaylist()); 
				if (audioService.isStopped() || (audioService.isPaused() && !sameTrackAsPlayer)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean sameTrackAsPlayer = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameTrackAsPlayer)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Preferences under AudioActivity_PREFS_KEY hold the shuffle and repeat modes; the list
	 * position lives in the activity-private preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(AudioActivity_PREFS_KEY, MODE_PRIVATE);
	}
	
	/**
	 * Returns the stored repeat mode, OFF when none is stored; since a default is supplied, the
	 * playlist and service fallbacks apply only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws for a stored string that is not a RepeatMode name.
			repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		
		if (repeatMode != null) {
			return repeatMode;
		}
		if (playlist != null) {
			return playlist.repeatMode;
		}
		if (audioService != null) {
			return audioService.getRepeatMode();
		}
		
		return RepeatMode.OFF;
	}
	
	/**
	 * Same lookup order as getRepeatMode: stored value, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode playlistMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored string must be a ShuffleMode constant name, as written by
			// setShuffleMode. The default is SEQUENTIAL.
			playlistMode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (playlistMode != null) {
			return playlistMode;
		}
		
		if (playlist != null) {
			return playlist.shuffleMode;
		}
		
		if (audioService != null) {
			return audioService.getShuffleMode();
		}
		
		return ShuffleMode.SEQUENTIAL;
	}
	
	/**
	 * Saves the list scroll position and the playlist's playback state and
	 * current track to the activity preferences.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int firstVisibleItemIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, such as with an empty list, position 0 is stored.
			if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
				firstVisibleItemIndex = 0;
			}
			
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstVisibleItemIndex);
					if (playlist != null) {
						// playerState must be non-null for name() to succeed.
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex()); 
					}
					editor.commit();
				}
			}
		}
	}	
	
	/**
	 * True when the service holds a playlist the same as the activity's; the playback state is not
	 * checked, so a stopped or paused service on this playlist also counts.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && 
			playlist != null && 
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Checks whether a cached file exists for the supplied cache file path.
	 */
	private boolean cacheFileExists(String filePath) {
		// The cache service maps the URI to a local path; a null or empty URI or an unbound
		// service counts as no file.
		return audioCacheService != null && filePath != null && filePath.length() > 0 &&
			new File(audioCacheService.getPath(filePath)).exists();
	}
	
	/**
	 * Check if the app has permission to write to the system settings
	 *
	 * @return true if the app has permission, false otherwise.
	 */
	private boolean canWriteSettings() {
		// Below API level M there is no runtime check for this permission, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Check if the device has a phone radio.
	 * 
	 * @return true if the device has a phone radio or it can't be determined, false otherwise.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio, which keeps the ringtone option
		// available.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Show refresh animation in the toolbar if possible; otherwise, remember to
	 * show it once the refresh action is ready.
	 */
	private void showRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			// refreshing marks only a start still owed to the menu item, so it is cleared once the
			// animation runs.
			refreshing = false;
		} else {
			refreshing = true;
		}
	}
	
	/**
	 * Stop refresh animation in the toolbar if it's showing.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshing = false;
	}
	
	/**
	 * Save the current playlist to disk.
	 */
	private void savePlaylist() {
		final Intent bindIntent =
			new Intent("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.action.SAVE", null, this,
				Audio442242_PlaylistManager.class);
		bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
			Audio442242_PLAYLIST_FILENAME);
		// The playlist reaches the manager through its shared loaded-playlist slot; the intent
		// carries only the file name.
		Audio442242_PlaylistManager.setLoadedPlaylist(playlist);
		startService(bindIntent);
	}

	/**
	 * Derives the active colour from themeColor, or from the toolbar theme's text colour when
	 * themeColor is -1, and the inactive colour from the theme's secondary text colour, falling
	 * back to the active one. Transport buttons, title and times take the active colour; the
	 * shuffle and repeat indicators start inactive until their update methods retint them.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
				themeColor = color;
				activeColor = color;
			}
		} else {
			activeColor = themeColor;
		}
		inactiveColor = activeColor;
		int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			int color = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), activeColor);
			inactiveColor = color;
		}
		
		ImageView ivp = (ImageView)findViewById(R.id.play);
		if (ivp != null) {
			ivp.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ivp = (ImageView)findViewById(R.id.pause);
		if (ivp != null) {
			ivp.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		
		ivp = (ImageView)findViewById(R.id.prev);
		if (ivp != null) {
			ivp.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ivp = (ImageView)findViewById(R.id.next);
		if (ivp != null) {
			ivp.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ivp = (ImageView)findViewById(R.id.indicator_shuffle);
		if (ivp != null) {
			ivp.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ivp = (ImageView)findViewById(R.id.indicator_repeat);
		if (ivp != null) {
			ivp.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}
	
	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this package; the screen returns to onActivityResult with
	 * REQUEST_CODE_WRITE_SETTINGS_PERMISSION. Declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsFlow(final int whichKind, final int info) {

		pendingRequestCode = whichKind;
		pendingPermissionItem = info;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionItem = -1;
			}
		});
	}
	
	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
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
	
	// For context menu item selection - group IDs.
	private final static int MENU_GROUP_SET_RINGTONE = 1;
	private final static int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private final static int MENU_GROUP_SET_ALARM_SOUND = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_GROUP_CACHE = 12;
	private final static int MENU_GROUP_CANCEL = 13;
	private final static int MENU_GROUP_RESTART = 14;
	private final static int MENU_GROUP_PLAY = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_REWIND = 18;
	private final static int MENU_GROUP_DELETE = 19;

	// Request codes for the write settings and external storage permissions.
	private final static int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * These equal the set-sound group ids, because setItemAsSound passes the group id as its
	 * permission request code.
	 */
	private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
	private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
	private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;

	/**
	 * Ids for showDialog, removeDialog and the onCreateDialog and onPrepareDialog switches.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_TRACK_INFO_LOADING = 3;
	
	private final static String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
	private final static String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";	
	private final static String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";	
	private final static String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";	
	private final static String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";	
	private final static String BUNDLE_KEY_STATUS_TEXT = "StatusText";	
	private final static String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private final static String BUNDLE_KEY_REFRESHING = "StartProgressWhenActionReady";

	/**
	 * Int extra of the launch intent naming the row to auto-play.
	 */
	private final static String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These three keys live in the activity's private preferences, not in getPrefs.
	 */
	private final static String PREF_LIST_INDEX = "listIndex";
	private final static String PREF_PLAYER_STATE = "playerState";
	private final static String PREF_CURRENT_TRACK = "currentTrack";
	private final static String AudioActivity_PREFS_KEY = "com.jalvomex.nadadering.mobilelegends.AudioActivity";

	/**
	 * File the playlist manager loads and saves for this screen.
	 */
	private final static String Audio442242_PLAYLIST_FILENAME = "Audio442242_playlist.json";
	/**
	 * Path given to each PlaylistExpander built here, in onCreate and in expandPlaylist.
	 */
	private final static String Audio442242_FILE_KEY = "Audio442242/playlist_867437_245788_442242";
	private final static String Audio442242_CACHE_FILENAME = "Audio442242_cache.dat";
	
}
