/*
 * Shows one playlist of tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService through start intents while mirroring its state from
 * local broadcasts. The playlist is either built straight from resource arrays, or requested from
 * Audio442288_PlaylistManager, which answers with a broadcast that PlaylistManagerReceiver
 * handles, while the list itself passes through that manager's static
 * setLoadedPlaylist/getLoadedPlaylist pair. onStart binds the player and cache services and
 * registers the receivers, and onStop undoes all of it, so most fields are valid only between
 * those two calls. CacheSyncTask brings each row's cache state in line with files on disk and with
 * what the service is playing. Long-pressing a row offers ringtone, notification and alarm setting
 * behind permission flows, sharing, downloads and a track info dialog filled by background tasks.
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
import android.graphics.Color;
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
 * Audio player activity for the Audio442288 playlist.
 */
public class Audio442288 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	// Parent class
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	// User interface items
	protected RecyclerView recyclerView;
	/**
	 * Used to save the first fully visible row in savePlaylistState, to scroll back to it in
	 * refreshList, and to jump to the playing track from the options menu.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds the refresh menu item only while the options menu exists and needRefreshAction is
	 * true; it is null otherwise, which makes startRefreshAnimation defer the animation instead.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the refresh animation was asked for before the menu existed; onCreateOptionsMenu
	 * consumes it, and it is also carried across recreation in the saved instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Inflated once in onCreateDialog for the track info dialog, then filled in onPrepareDialog
	 * and read for its scroll position in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * These control views are looked up lazily by the setters and by refreshPlaybackUi; onStop
	 * clears titleView and seekBar so the next lookup goes back to the current layout.
	 */
	private TextView totalTimeView;
	private TextView titleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	// Private attributes
	private AudioService audioService;
	private CacheBinding cacheHelper;
	/**
	 * Set only by cacheConnection once the cache service is bound; while it is null, CacheSyncTask
	 * skips all reconciliation and the download menu entries fall back to start intents.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Assigned in onCreate; onStart and onStop register and unregister all three receivers through
	 * it, so it must exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each startCacheSync call replaces this with a new task; onStop cancels whichever task it
	 * holds at that moment.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Replaced by manager broadcasts, by a direct resource build in onCreate, or by the service's
	 * own copy in onServiceConnected when both describe the same playlist.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * When true the playlist goes through the manager service: it is saved in onStop and reloaded
	 * or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the saved
	 * instance state on recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * A single Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * XOR with 0x20000000 flips one alpha bit of opaque white, giving 0xDFFFFFFF, white at alpha
	 * 223; applyTheme overwrites it once theme or swatch colors are known.
	 */
	private int iconColor = Color.WHITE ^ 0x20000000;
	/**
	 * Dimmer colour for the shuffle and repeat indicators when their mode is off; it starts equal
	 * to iconColor and is replaced in applyTheme.
	 */
	private int tintColor = Color.WHITE ^ 0x20000000;
	/**
	 * serviceBound is true only between onServiceConnected and unbind; serviceStarting marks a
	 * bind already in flight so onStart and playTrack do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean serviceStarting = false;
	/**
	 * These switches decide which long-press entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	/**
	 * Toggled on every blinker tick to alternate the current time text between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * When true, the next refreshList or service connection starts track 0; it is cleared once
	 * either one has acted on it.
	 */
	private boolean reloadPending;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity, where views may be touched.
	 */
	private final Handler handler = new Handler();
	int labelResId = Color.WHITE;
	/**
	 * Last swatch colour applied to the controls background; white swatches leave it unchanged.
	 */
	private int toolbarColor;

	@SuppressWarnings("unused")
	private boolean configurationChanging; // true if the configuration is changing (rotation for example), otherwise false

	/**
	 * Mirrors the title text even when the view is missing, so it can be compared with the
	 * no_track string and saved across recreation.
	 */
	private String statusText;

	/**
	 * The track info fields are filled by showTrackInfo, rendered by onPrepareDialog and saved and
	 * restored with the instance state so the dialog can reappear after rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private int rotation = -1;

	// Constants
	private static final int MENU_CONTEXT_SHOW_TRACK_INFO = 6;
	/**
	 * Ids for the legacy managed dialogs used with showDialog and removeDialog;
	 * MENU_CONTEXT_SHOW_TRACK_INFO also serves as a context menu group id.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_INFO_PROGRESS = 3;


	/**
	 * The asynchronous task that loads info on an item in the background.
	 */
	TrackInfoTask loadTask;
	/**
	 * Volatile, so a read here sees the latest write from any thread; isNewHtml treats a uri equal
	 * to it as one not to fetch again, and it survives recreation in the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being loaded; the context menu sets it before showing the progress
	 * dialog, onPrepareDialog reads it, and it is parcelled so a load can restart after
	 * recreation.
	 */
	AudioItem pendingItem;

	/**
	 * Request kind (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
	 * answer; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	/**
	 * The track to start automatically. If this is zero or greater, the track
	 * is played once both the audio service and the playlist are available.
	 */
	private int autoPlayTrack = -1;

	// Private methods

	private void applyTheme(int themeColor) {
		// Color.WHITE stands for "no swatch colour", so the text colour of the toolbar theme is
		// used instead; any other colour becomes the icon colour as given.
		if (themeColor == Color.WHITE) {
			int savedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (savedTheme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, savedTheme));
			}
		} else {
			iconColor = themeColor;
		}

		// The tint starts as the icon colour and becomes the theme's secondary text colour when a
		// toolbar theme exists, so the off state of the indicators reads dimmer than the buttons.
		tintColor = iconColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}

		// Do this in case the toolbar hasn't been themed yet
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		// Indicators get the tint here; updateShuffleIndicator and updateRepeatIndicator later
		// switch them to the full icon colour when their mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * @return True if the current playlist is being played, otherwise false
	 */
	private boolean isPlayingThisPlaylist() {
		// False whenever the service is unbound or no playlist is loaded, so callers can use it as
		// a combined null check before touching audioService.
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is the oldest saved
	 * copy it may use, one day normally and 0 when the track info dialog is being restored.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.action.LOAD", null, this, Audio442288_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442288_playlist.json");
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private String describeItem(AudioItem item) {
		// Builds "title (artist, album, year)" leaving out empty parts, then appends the uri when
		// it is a web uri; for example title "Intro" with album "Live" only gives "Intro (Live)",
		// and with artist "Band" too gives "Intro (Band, Live)".
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, so a bare title stays as it is.
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;

						if (hasAlbum) {
							title = title + ", " + album;
						}

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				description = title;

				// A web uri is appended after a space so shared text carries a link next to the
				// title.
				if (item.hasWebUri()) {
					if (description.length() > 0) {
						description = description + " ";
					}

					description = description + item.uri;
				}
			} else {
				// Without a title the uri alone describes the item; with neither, the description
				// stays empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}

		// Even a null item or an empty description is still passed through the listening_to format
		// string, so callers receive that wrapper text.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Asks the user to allow this app to change system settings, remembering
	 * the request so it can be carried out once the permission is granted.
	 *
	 * @param requestCode The kind of sound to set (1 ringtone, 2 notification, 3 alarm)
	 * @param id          The index of the selected track
	 */
	private void requestWriteSettingsAndSave(final int requestCode, final int id) {
		// The pair is stored before the dialog so onActivityResult can resume the same request
		// once the system settings screen returns.
		pendingRequestCode = requestCode;
		pendingRequestValue = id;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								// Respond to negative button press
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;

							case Dialog.BUTTON_POSITIVE:
								// Respond to positive button press
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri opens the write settings page for this app;
								// request code 50 is the one onActivityResult checks.
								intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
								Audio442288.this.startActivityForResult(intent, 50);
								break;

							// Any other button clears the pending request so a later settings
							// return does not act on it.
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				});
	}

	/**
	 * Shared file for shuffle and repeat modes; the list scroll position and player state go to
	 * getPreferences instead, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and uses the full icon colour; every other mode
		// resets the drawable and dims it with the tint.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		} // indicator_shuffle != null
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// The activity's list is updated and shuffled first so the service check below can compare
		// orders against it.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is shuffled only when its order differs from the activity's
				// list, so the two lists are not reshuffled into different orders.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name under PLAYLIST_MODE, which getShuffleMode decodes with
				// valueOf; commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu callers pass null so the mode changes silently; the indicator button passes a
		// message.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF dims the plain repeat icon, ONE_TRACK swaps to the single-track icon in full colour,
		// and ALL_TRACKS shows the plain icon in full colour.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		} // indicator_repeat != null
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The new mode goes to the service first, then the local playlist, the indicator and the
		// REPEAT_MODE preference, so each later reader sees the same value.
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

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setCurrentTime(String timeText) {
		// Looked up lazily because the view comes from the inflated ViewStub and the reference is
		// dropped in onStop.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the view cannot be found, so it is still saved and compared
		// later.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this playlist; otherwise the
		// play button shows, so exactly one of them is visible whenever both views exist.
		boolean playing = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		} // playButton != null


		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		} // pauseButton != null
	}

	private void refreshPlaybackUi() {

		// Looked up on every call because onStop clears the reference and the view may belong to a
		// fresh layout.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// If there is an audio service and it's playing this playlist,
			// update the UI to reflect its status.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				// Duration and position are read only once the service reports it is prepared;
				// before that the bar is simply reset.
				if (audioService.isPrepared()) {
					// Playing a file; refresh the progress bar
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when it is blank, unknown, or the no_track text,
					// so an error message set by a broadcast is not overwritten here.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// The service reports -1 for an unknown position, shown as 0:00.
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						// Set the progress bar to the correct position
						seekBar.setProgress(pos);
						// Refresh the text field
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int len = audioService.getDuration();
					String timeString = "0:00";
					if (len != -1) {
						timeString = TimeFormatter.format(len);
					}

					setTotalTime(timeString);

					// If playing, tell the progress bar to update periodically
					if (audioService.isPlaying()) {
						// Starts the progressUpdater loop, which reposts itself each second while
						// the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Not playing anything; reset progress bar
					seekBar.setProgress(0);
				}

				// Seeking acts only on user drags and only for this playlist; the time label
				// follows the thumb even when the drag cannot seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// Only seek if this is the currently playing playlist
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							// Keep track time text up to date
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
			} else { // Reset the play/pause button state and disable the seek bar
				// With no service or another playlist playing, the controls reset to an idle state
				// and the rows are redrawn so none keeps a playing marker.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} // seekBar != null
	}

	/**
	 * Hands the new playlist to the service. If the service is playing something else entirely, it
	 * does nothing. When the service holds a different version of this playlist, it moves the
	 * current track index across so playback continues on the same item. It also copies the
	 * service's playback state onto the new list. In every case where it reaches the end, the
	 * service's start index is reset.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Is the service running?
		if (audioService != null && newPlaylist != null) {
			// Is there a playlist in the audio service?
			Playlist audioServicePlaylist = audioService.getPlaylist();
			// Without a service playlist nothing is reconciled, and the new list is handed over as
			// it is.
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Keep current track index
					int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
					// Determine the current track index in the new playlist
					if (currentTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					// An index not valid in the new list leaves its current index as it was.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// Keep playback state
				newPlaylist.playerState = audioService.getState();
			}

			// Reached both when the lists matched and after reconciliation, so the service always
			// ends up holding the new list with start index 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Starts playing the track pointed to by the given track index.
	 *
	 * @param track The track index
	 */
	private void playTrack(int track) {
		// Set playlist's current track
		if (playlist != null) {
			// The current index is set before playback so the list and later play-button presses
			// agree on the track.
			playlist.setCurrentIndex(track);
		}

		// Get track object from playlist
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item comes from the adapter, so nothing plays until refreshList has attached an
			// adapter.
			item = (AudioItem) adapter.getItem(track);
		}

		// Without an item or a bound service the call does nothing beyond moving the current
		// index.
		if (item != null && audioService != null) {
			// Start playing
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// Auto-play is turned off because the track is chosen explicitly through the
			// TRACK_INDEX extra of the play intent.
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", track);

			startService(serviceIntent);

			// Look up the title view again the next time it is needed
			titleView = null;

			// If not yet bound, serviceStarting keeps onStart from binding again and
			// onServiceConnected refreshes the UI; when already bound the UI is refreshed at once.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void savePlaylist() {
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// starts.
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.action.SAVE", null, this, Audio442288_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442288_playlist.json");
		Audio442288_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track
	 * resources and save it afterwards.
	 */
	private void expandPlaylist() {
		// The application context is used for the intent, and an empty expander built with the
		// saved modes is handed over; the manager fills it from the resource arrays named in the
		// extras.
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442288_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Audio442288/playlist_867437_245788_442288";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio442288_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442288_track_files);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442288_track_titles);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442288_track_descriptions);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442288_track_types);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442288_playlist.json");
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist itself.
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Stopped again by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error.
		startRefreshAnimation();
	}

	private void savePlaylistState() {
		// Nothing is saved before the layout manager exists; an empty list reports NO_POSITION,
		// stored as 0.
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						// playerState and currentTrack are written only when a playlist is loaded;
						// listIndex is written either way.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync() {
		// The task reads the activity through its activity field, which must be set before
		// execute.
		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	private void refreshList() {
		// Without the list view there is nothing to attach, so the cache sync and auto-play checks
		// are skipped too.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only handed the new playlist, which keeps the view
		// from being reset.
		if (recyclerView.getAdapter() == null) {
			// Set up the adapter for the track list
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442288));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		// Scrolls back to the row saved by savePlaylistState, or the top when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				// The auto-play track starts only when the service is stopped, or paused on
				// another playlist; a paused copy of this playlist is left alone, and
				// autoPlayTrack is cleared either way so it fires once.
				if (autoPlayTrack >= 0) {
					final boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					reloadPending = false;
				} else if (reloadPending) {
					final boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
						playTrack(0);
					}

					reloadPending = false;
				}
			}
		}
	}

	private void showToast(String message) {
		// Empty or null messages are dropped.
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

	private static String getEventName() {
		// Builds "audio_event".
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Stops the blinker timer and makes sure the blinking view is visible.
	 */
	void stopBlink() {
		// Visibility is restored only when currentTimeView has been found, so the time text is not
		// left hidden after a blink stops.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// The stored enum name is decoded with valueOf, defaulting to OFF when the key is missing;
		// an unknown stored name makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// valueOf does not return null, so this fallback chain is reached only when getPrefs
		// returns null.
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Same scheme as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as key and default.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void showConfirmDialog(String messageText,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button constant passed to
		// onClick.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void saveWithPermission(int requestCode, int id) {
		// The request is remembered first, so the rationale dialog and onRequestPermissionsResult
		// can complete it.
		pendingRequestCode = requestCode;
		pendingRequestValue = id;

		if (ContextCompat.checkSelfPermission(Audio442288.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// With a rationale needed the user is asked first, and the positive button requests
			// the permission using the pending code; otherwise the permission is requested at
			// once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio442288.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_NEGATIVE:
										// Respond to negative button press
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;

									case Dialog.BUTTON_POSITIVE:
										// Respond to positive button press
										ActivityCompat.requestPermissions(Audio442288.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestValue = -1;
							}
						});
			} else {
				// The request kind 1 to 3 doubles as the permission request code, matched in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Audio442288.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already held: the sound is set at once and the pending pair cleared.
			switch (requestCode) {
				case 1:
					setRingtone(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * Sets the given track (any index in the current playlist) as the current
	 * ringtone, notification sound or alarm sound.
	 *
	 * @param track The index of the selected track in the current playlist
	 * @param type  RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION
	 *              or RingtoneManager.TYPE_ALARM
	 */
	private void setRingtone(int track, int type) {
		// Checks run in order: external storage mounted, playlist loaded, index valid, item not a
		// live stream, and a phone present when a ringtone is asked for; each failure shows its
		// own toast.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, playlist folder and type go to SetRingtoneService, whose
						// outcome arrives as a RINGTONE_SET or ERROR broadcast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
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

	/**
	 * Converts the given type identifier to a human-readable name.
	 *
	 * @param type A ringtone type identifier, one of
	 *             RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION
	 *             or RingtoneManager.TYPE_ALARM
	 * @return The human-readable name of the given type
	 * @throws IllegalArgumentException if the type is not valid
	 */
	private String getTypeLabel(int type) {
		// Any type other than the three RingtoneManager constants throws instead of returning the
		// default label.
		int label = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				label = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(label);
	}

	/**
	 * @return True if the user can change global system settings, otherwise
	 * false
	 */
	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so the answer is true.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * @return True if the device has a phone, otherwise false
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is counted as having a phone; only PHONE_TYPE_NONE counts as
		// none, and that blocks the ringtone option.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Start the refresh button animation if the menu currently exists. Otherwise,
	 * set the flag that will cause the animation to be started as soon as the
	 * options menu has been created.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			// Expanding the refresh item's action view is the animation; the flag is cleared
			// because nothing is left to defer.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	private boolean isNewHtml(String url) {
		// Null is never new, so a live item without a uri goes straight to showTrackInfo with
		// empty metadata.
		return (url != null && !url.equals(lastBadHtml));
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The task and pending item are cleared on the calling thread, while all view work is
		// posted to the handler, so a background callback can call this.
		loadTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String info = "";

					// The progress dialog is removed rather than dismissed, so the next showDialog
					// builds it afresh.
					removeDialog(DIALOG_GET_INFO_PROGRESS);

					// TrackMetadata.empty() is compared by identity and treated like null, so only
					// the item title is shown.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							// A non-empty song title goes under the item title after two line
							// separators; for example "Radio" and "Tune" give "Radio", a blank
							// line, then "Tune".
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status means online; the stats lines follow, each ending with
						// a line separator except the bitrate line.
						info = getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline) +
								separator
								+
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								separator
								+
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								separator
								+
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								separator
								+
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = info;

					// Artist, album and year are cleared so onPrepareDialog hides those sections
					// for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Inner classes

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives AudioService intents.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored completely unless the service is playing this playlist, so
			// another screen's playback leaves this UI untouched.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// The pause button shows as soon as preparation starts, and the time and
					// progress reset for the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The seek bar is looked up again because onStop may have cleared it; the
					// title is blanked unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// refreshPlaybackUi restarts the once-a-second progress loop and fills in
					// duration and title.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused playback blinks the time text until a later state stops the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows and restarts cache sync so their cache
				// states follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track; while stopped, any other incoming text is blanked
				// unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the new playlist to the service if it is playing this playlist (or has none)
				boolean syncServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio442288_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Modes from the preferences override whatever the loaded list carried, so the
					// user's last choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded copy is written back through the manager straight away.
					savePlaylist();
					if (syncServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// Resumes the paused-time blink, because refreshPlaybackUi by itself does not
					// start it.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the new playlist to the service if it is playing this playlist (or has none)
				boolean syncServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio442288_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (syncServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only expansion errors stop the refresh animation, as only expansion started
					// it; save and load errors change nothing here.
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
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
	 * Brings the cache state of the playlist items in line with the files on
	 * disk and the playback state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
		 * services from a background thread.
		 */
		Audio442288 activity;

		@Override
		protected void onCancelled() {
			// Do nothing
		}

		@Override
		protected final Object doInBackground(Object[] info) {
			boolean needRefresh = false;

			// Both a playlist and a bound cache service are needed; otherwise nothing changes and
			// no refresh is requested.
			if (activity.playlist != null && activity.audioCacheService != null) {
				int size = 0;
				boolean autoSave = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// A placeholder item so no row counts as current unless the service is playing
					// this playlist.
					AudioItem currentItem = AudioItem.empty();

					boolean isCurrentPlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());

					if (isCurrentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}

					size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							boolean isCurrentItem =
									playlistItem.isSameAs(currentItem);

							// Only items the cache service knows about have stored state to
							// reconcile.
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// See if the cache item needs to be
								// synched with the autoSave item
								if (cacheItem.cached) {
									// The cache item is set to autoSave;
									// see if the file still exists
									boolean fileExists = false;

									if (autoSave && activity.audioCacheService != null) {
										if ((cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0)) {
											File file = new File(activity.audioCacheService.getPath(url));
											// Does the file exist?
											if (file.exists()) {
												fileExists = true;
											}
										}
									}

									if (!fileExists) {
										activity.audioCacheService.setCached(url, false);
										needRefresh = true;
									}
								} else {
									// The cache item is not set to autoSave;
									// see if it is a downloaded item
									CacheItem.CacheState cacheState = cacheItem.state;

									// A downloaded but uncached entry becomes cached when its file
									// is present, and otherwise drops back to NONE; either way the
									// rows are redrawn.
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;

										if (autoSave && activity.audioCacheService != null) {
											if ((cacheItem.fileName != null) &&
													(cacheItem.fileName.length() > 0)) {
												File file = new File(activity.audioCacheService.getPath(url));
												// Does the file exist?
												if (file.exists()) {
													fileExists = true;
												}
											}
										}

										if (fileExists) {
											activity.audioCacheService.setCached(url, true);
										} else {
											activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}

										needRefresh = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are queued again only when auto-download is
								// enabled and the item is cacheable and not live.
								if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isCacheable() &&
											!playlistItem.type.isLive()) {
										activity.audioCacheService.queueDownload(playlistItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									// Make sure only the current item is
									// set as PLAYING or STREAMING
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							} // audioCacheService.contains(url)

							// See if we need to update an item that is
							// still playing
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState state;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}

									activity.audioCacheService.setState(url, state);
									needRefresh = true;
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;

									activity.audioCacheService.setState(url, state);
									needRefresh = true;
								}
							}
						} // playlistItem != null
					} // for (int i = 0; i < size; i++)
				} else { // audioService == null
					// Without a service only the file checks run; playing states cannot be
					// checked, so they are left alone.
					size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;

							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// See if the cache item needs to be
								// synched with the autoSave item
								if (cacheItem.cached) {
									// The cache item is set to autoSave;
									// see if the file still exists
									boolean fileExists = false;

									if (autoSave && activity.audioCacheService != null) {
										if ((cacheItem.fileName != null) &&
												(cacheItem.fileName.length() > 0)) {
											File file = new File(activity.audioCacheService.getPath(url));
											// Does the file exist?
											if (file.exists()) {
												fileExists = true;
											}
										}
									}

									if (!fileExists) {
										activity.audioCacheService.setCached(url, false);
										needRefresh = true;
									}
								} else {
									// The cache item is not set to autoSave;
									// see if it is a downloaded item
									CacheItem.CacheState cacheState = cacheItem.state;

									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;

										if (autoSave && activity.audioCacheService != null) {
											if ((cacheItem.fileName != null) &&
													(cacheItem.fileName.length() > 0)) {
												File file = new File(activity.audioCacheService.getPath(url));
												// Does the file exist?
												if (file.exists()) {
													fileExists = true;
												}
											}
										}

										if (fileExists) {
											activity.audioCacheService.setCached(url, true);
										} else {
											activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}

										needRefresh = true;
									}
								}
							} // audioCacheService.contains(url)
						} // playlistItem != null
					} // for (int i = 0; i < size; i++)
				} // audioService == null
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService =
							activity.audioCacheService;
				}
			} // Playlist loaded

			// The result is boxed for onPostExecute, which redraws the list only when something
			// changed.
			return new Boolean(needRefresh);
		} // doInBackground()

		@Override
		protected final void onPostExecute(Object result) {
			boolean needRefresh = ((Boolean) result).booleanValue();

			// A cancelled task never redraws, even if it changed states before stopping.
			if (isCancelled()) {
				needRefresh = false;
			}

			if (needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} // onPostExecute()
	} // CacheSyncTask

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance comes from the binder's serviceReference; once bound, the UI is
			// refreshed to match it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			// Paused playback of this playlist gets the blinking time straight away.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist is replaced with ours. Auto-play is
				// switched off and the start index is cleared, the same way `playTrack` does it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist; give it the current playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Take over the service's copy of this playlist
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's own object means later changes made here, such as
						// shuffling, act on the list the service plays.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Same auto-play rule as refreshList, because whichever of the playlist and the
				// service arrives last has to trigger it; reloadPending here starts track 0
				// without checking the service state.
				if (autoPlayTrack >= 0) {
					final boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					reloadPending = false;
				} else if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}

			// Indicators are refreshed from the preferences after any playlist handover.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes, and audioService keeps its old reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The shared cache file is opened first and this playlist's own cache file merged into
			// it, before the rows are reconciled.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.useCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio442288_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick shows or hides the time text; blinkVisible starts false, so the first tick hides
	 * it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		} // run()
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position into the bar and label, and reposts itself after a second only
			// while the service is playing, so the loop ends when playback stops.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Protected (or public) methods

	@Override
	public final void onItemClick(int id) {
		// Negative ids, such as a row with no adapter position, are ignored.
		if (id < 0) {
			return;
		}

		playTrack(id);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442288_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings request; resultCode is not consulted and the grant is
		// re-checked instead, after which saveWithPermission may still ask for storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestValue != -1) {
					saveWithPermission(pendingRequestCode, pendingRequestValue);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// The service is given this playlist on every press and resumes at its current index,
			// 0 when no playlist is loaded.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays another playlist, previous and next only move this list's
				// cursor and redraw it, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes based on the stored mode rather than the
				// playlist field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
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

		} // v != null
	} // onClick()

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each context item's id carries the track index and its group id the action, matching how
		// onCreateContextMenu adds them.
		int trackIndex = item.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
			// Ringtone, notification and alarm share one flow: with settings access the storage
			// permission is checked, otherwise the user is sent to the settings page first.
			case 1: // Set as ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsAndSave(1, trackIndex);
					}
					return true;
				}
				break;
			case 2: // Set as notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsAndSave(2, trackIndex);
					}
					return true;
				}
				break;
			case 3: // Set as alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsAndSave(3, trackIndex);
					}
					return true;
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(trackIndex);

						if (playlistItem != null) {
							// Shares the row's description, falling back to a label-based text
							// when it is empty.
							String text = describeItem(playlistItem);

							if (text.length() == 0) {
								text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);

						} else { // playlistItem == null
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			// Only the progress dialog is shown here; onPrepareDialog starts the actual load from
			// pendingItem.
			case MENU_CONTEXT_SHOW_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.type.isLive();
						pendingItem = trackItem;
						showDialog(DIALOG_GET_INFO_PROGRESS);
					}
				}
				break;
			// The play intent is built first and wrapped in a PendingIntent for the cache service
			// to fire when the download completes; both request codes come from IdGenerator
			// because PendingIntents with equal intents and request codes are otherwise shared.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
						// Build the play intent up front so the cache service
						// can start playback once the download is done
						int pendingPlayRequestCode = IdGenerator.next();
						final Playlist pendingPlaylist = playlist;
						String pendingTitle = trackItem.title;

						Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
						if (pendingPlaylist != null) {
							String playlistId = pendingPlaylist.id;
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", playlistId);
						}
						String audioManagerPrefix = Audio442288_PlaylistManager.getPackagePrefix();
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", audioManagerPrefix);
						if (pendingTitle != null && !pendingTitle.isEmpty()) {
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", pendingTitle);
						}

						Intent loadIntent = Audio442288_PlaylistManager.createLoadIntent(this, "Audio442288_playlist.json");
						PendingIntent pendingLoadIntent =
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadIntent,
										0);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
								pendingLoadIntent);

						PendingIntent pendingIntent =
								PendingIntent.getService(this,
										pendingPlayRequestCode,
										intent,
										0);

						// Without a PendingIntent the download is not started at all.
						if (pendingIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carrying the autoplay PendingIntent starts it.
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, true, pendingIntent);
						} else {
							Intent serviceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", trackItem.uri);
							serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(serviceIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // Download only
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
						// Download only: queued on the bound service, or sent as a DOWNLOAD intent
						// with autoplay off.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(trackItem.uri);
							return true;
						}

						Intent serviceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", trackItem.uri);
						serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
						startService(serviceIntent);
						return true;
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs a bound cache service; otherwise the item is left to the
				// default return.
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);

						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row the service is playing in this playlist.
			case 16: // Pause
				// Only if this is the track currently playing
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			case 17: // Stop
				// Only if this is the track currently playing
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			case 18: // Rewind to start
				if (audioService != null && playlist != null) {
					boolean refresh = false;

					// The current track also seeks to 0; the value stored for the track's uri is
					// reset to 0 whenever the cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setIntValue(playlist.getUri(trackIndex), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setIntValue(playlist.getUri(trackIndex), 0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19: // Delete
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						// Deletes through the bound service, or with a DELETE intent when it is
						// not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(trackItem.uri);
							return true;
						}

						Intent serviceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", trackItem.uri);
						startService(serviceIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true here, even when its conditions failed and nothing
		// happened.
		return true;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int id) {
		// Entries appear only for a valid index, each with the track index as item id; the
		// ringtone entry also needs a phone.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem playlistItem = playlist.getItem(id);
			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);
				menu.add(MENU_CONTEXT_SHOW_TRACK_INFO, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		} // playlist != null && playlist.isValidIndex(id)
	} // onCreateContextMenu()

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused, while onPrepareDialog fills them on
		// every show; removeDialog forces a rebuild.
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder infoDialog = new android.support.v7.app.AlertDialog.Builder(this)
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
						});

				return infoDialog.create();
			case DIALOG_GET_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels the running load and clears the pending
				// item, so no result dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_INFO_PROGRESS);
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
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is moved onto the toolbar with its icon, or removed when sharing is
		// hidden.
		if (shareMenuShown) {
			// Show the button on the toolbar instead of the overflow menu
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for manager-loaded playlists, and any deferred refresh
		// animation starts now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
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

		// The ad is loaded again into the same container used in onCreate.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	protected void onDestroy() {
		// The pending info load is cancelled and the service reference dropped, as this screen
		// will not display results again.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean customHandler = false;

		switch (item.getItemId()) {
			// Jumping to the current row needs this playlist playing and the service not stopped;
			// otherwise a toast explains.
			case R.id.goto_current_track:
				customHandler = true;
				if (isPlayingThisPlaylist() && !audioService.isStopped()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it after the
				// rebuilt list arrives.
				customHandler = true;
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Repeat items are handled only with a loaded playlist; without one they fall through
			// to the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					customHandler = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					customHandler = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					customHandler = true;
				}
				break;

			case R.id.share: {
				customHandler = true;

				String text = "";

				// With a prepared service the text uses its now-playing title and the current
				// item's web uri; otherwise the playlist's current item is described, and an empty
				// result falls back to the label text.
				if (audioService != null && audioService.isPrepared()) {
					// Title and url of the current track
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						text = describeItem(currentItem);
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			}

			// Shuffle items leave customHandler false, so the superclass also sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				customHandler = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				break;
		} // switch (itemId)

		return (customHandler || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll row, player state and current track each time the screen leaves the
		// foreground.
		savePlaylistState();

		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section, made up of heading, line and text, is shown only when its text is
			// non-empty, so a missing field leaves no empty heading.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				horizontalLine = trackInfoView.findViewById(R.id.album_line);
				heading = trackInfoView.findViewById(R.id.album_heading);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				horizontalLine = trackInfoView.findViewById(R.id.year_line);
				heading = trackInfoView.findViewById(R.id.year_heading);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				horizontalLine = trackInfoView.findViewById(R.id.description_line);
				heading = trackInfoView.findViewById(R.id.description_heading);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to where we left off
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else { // trackInfoDescription == null || trackInfoDescription.length() == 0
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} // trackInfoDescription == null || trackInfoDescription.length() == 0
			}
		} else if (id == DIALOG_GET_INFO_PROGRESS) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live items fetch stream metadata unless the uri equals lastBadHtml, in which
				// case the dialog shows with empty metadata.
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						MetadataFetchTask task = new MetadataFetchTask(new Audio442288$16(this, item));
						loadTask = task;
						task.execute(new String[]{item.uri});
					} else { // !isNewHtml(item.uri)
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else { // !item.type.isLive()
					pendingItem = item;

					TrackInfoCallback listener = new Audio442288$17(this, item);

					// Asset items are read through an AssetFileDescriptor, prefixed with the
					// playlist folder when there is one; folder "music" and uri "a.mp3" open
					// "music/a.mp3". Other items go through StreamInfoTask.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						loadTask = task;
						try {
							String filename = item.uri;
							// A screen recreated before its playlist has loaded has no folder yet.
							String rootFolder = playlist != null ? playlist.folder : null;

							if (rootFolder != null && !"".equals(rootFolder)) {
								filename = rootFolder + "/" + filename;
							}

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							// If the asset cannot be opened, the load state is cleared and the
							// failure is reported on a later handler turn.
							e.printStackTrace();

							loadTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio442288$18(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						loadTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// There is nothing to load, so the progress dialog is removed, with an error toast, on
				// the next handler turn. This one is not removed synchronously.
				if (handler != null) {
					handler.post(new Audio442288$19(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches each stored mode, so the menu reflects the
		// preferences every time it opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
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
				item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from saveWithPermission and set the sound for the remembered track;
		// the pending pair is cleared in every case, granted or not.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-loaded playlists are reloaded: EXPANDED runs the expansion again, SAVED
		// loads a copy up to a day old, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio442288_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		configurationChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys here must match those read in onCreate; the scroll offset is captured only while
		// the info dialog is showing.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Both services are bound once under the serviceStarting guard, so the cache binding
		// depends on the same flags as the player binding.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when null; onStop unregisters and nulls them
		// so the next onStart registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects, so the controls show the idle state until
		// onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio442288_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Stop listening to events from the audio service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so lookups after restart find the current views; the time text blinking stops
		// too.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
		// The player connection starts the blink again when playback is still paused.
		stopBlink();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor,
										int vibrantTitleColor) {
		// White means no swatch colour, and the controls background is left as it was.
		if (vibrantColor != Color.WHITE) {
			toolbarColor = vibrantColor;

			LinearLayout contentControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (contentControlsLayout != null) {
				contentControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(vibrantTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static ParentChecker with the "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before any receiver registration, which starts in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio442288_activity_title);

		// Inflate and set up the music controls
		ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
		if (music_controls != null) {
			// With NO_ID as the inflated id, the inflated controls keep the id declared in their
			// own layout.
			music_controls.setLayoutResource(R.layout.music_controls);
			music_controls.setInflatedId(View.NO_ID);
			View inflated = music_controls.inflate();
			if (inflated == null) {
				music_controls.setVisibility(View.GONE);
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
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

		// Set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Color.WHITE means the label id is not resolved yet
		if (labelResId == Color.WHITE) {
			labelResId = ColorUtils.getLabelResId(this);
		}

		// Set when the info dialog was showing or an item was pending, so a manager load asks for
		// a fresh copy with maxAge 0.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// A recreated activity has already had its auto-play track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		reloadPending = false;
		// When the manager is idle, a non-expandable playlist is built from the resource arrays
		// here and listed at once; an expandable one is requested from the manager.
		if (!Audio442288_PlaylistManager.isLoadingOrExpanding(this)) {
			// See if the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio442288_track_types, R.array.Audio442288_track_files);

			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				expander.path = "Audio442288/playlist_867437_245788_442288";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(Audio442288.this,
						R.array.Audio442288_track_files,
						R.array.Audio442288_track_titles,
						R.array.Audio442288_track_descriptions,
						R.array.Audio442288_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			} else {
				needRefreshAction = true;
				// Maximum cache age in milliseconds: one day.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
		} else { // isLoadingOrExpanding() == true
			// While the manager is busy its broadcast will deliver the list; a fresh start only
			// works out the refresh flags, and a running expansion resumes the animation.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio442288_track_types, R.array.Audio442288_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio442288_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Theme default colours are applied until onToolbarSwatchReady supplies a swatch.
		applyTheme(Color.WHITE);
	}

	@Override
	protected void setContentView() {
		// Layout hook the superclass calls to set this screen's content view.
		setContentView(R.layout.audio_main);
	}
}
