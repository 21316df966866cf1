/*
 * Shows an audio playlist with a playback control bar, and drives a bound playback service and a
 * bound cache service from it. The playlist is either built straight from resource arrays in
 * onCreate or, when those need expanding, loaded, expanded and saved by a separate playlist
 * manager service that reports back through local broadcasts. onStart binds the services and
 * registers the receivers, and onStop undoes both; between them the UI follows the player through
 * state broadcasts plus a one-second seek-bar poll while playing. Shuffle and repeat modes persist
 * in shared preferences and are applied to both the local and the service playlist. Row context
 * menus lead to track info dialogs, ringtone setting, sharing and cache actions.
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

import java.io.File;
import java.io.IOException;

public class Audio442495 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker serves every instance of this screen; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created in onCreate. refreshPlaylistView gives it a PlaylistAdapter, and several handlers
	 * cast its adapter back to PlaylistAdapter.
	 */
	protected RecyclerView recyclerView = null;
	protected LinearLayoutManager layoutManager = null;
	/**
	 * Set from the binders in the two connection callbacks and read elsewhere behind null checks.
	 * audioService keeps its reference after a disconnect and is cleared only in onDestroy.
	 */
	private AudioService audioService = null;
	private AudioCacheService cacheService = null;
	/**
	 * serviceBinding is raised whenever a bind is requested and lowered only in onStop, so onStart
	 * does not bind again while a connection is pending or live. serviceBound tracks the actual
	 * connection and decides whether onStop unbinds.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * Guards the cache unbind in onStop.
	 */
	private boolean cacheBound = false;
	/**
	 * Fetched first in onCreate. All three receivers register and unregister through it, so only
	 * in-process broadcasts reach them.
	 */
	private LocalBroadcastManager broadcastManager = null;
	private AudioServiceReceiver audioServiceReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	/**
	 * These flags gate both the context-menu entries added in onCreateContextMenu and the matching
	 * handlers in onContextItemSelected. shareMenuIcon instead decides in onCreateOptionsMenu
	 * whether the toolbar share item is kept as an icon or removed.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuIcon = true;
	private static boolean isReady = true;
	/**
	 * needsRefresh keeps the refresh item in the options menu and is set for expandable playlists.
	 * refreshSpinning records a spin that was requested before the menu existed, and
	 * onCreateOptionsMenu starts it later. Both survive recreation through onSaveInstanceState.
	 */
	private boolean needsRefresh = false;
	private boolean refreshSpinning = false;
	/**
	 * Assigned in onCreateOptionsMenu only when needsRefresh holds, and null otherwise, which
	 * makes startRefreshAnimation defer the spin.
	 */
	private MenuItem refreshItem = null;
	private CacheBinding connectionHelper = null;
	private TrackCacheTask cacheTask = null;
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the elapsed-time label between visible and hidden. It is started when
	 * playback pauses and halted by startBlinking, which also leaves the label shown. Ticks that
	 * come before the label has been looked up do nothing.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second. It copies the position into the seek bar and the
	 * elapsed-time label, treating -1 as no position (the label reads 0:00). It reposts itself
	 * only while the service reports playing, so a pause or stop ends the loop at that tick. It
	 * returns early when the service or the seek bar is null, for example after onStop cleared
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	private Playlist playlist = null;
	/**
	 * -1 means not yet resolved. onCreate looks it up, and the share actions use its label when no
	 * track text can be built.
	 */
	int labelResId = -1;
	private int toolbarColor;
	/**
	 * iconColor paints the play controls, the labels and the active indicators. iconTint is the
	 * secondary colour for inactive shuffle and repeat indicators. applyToolbarColors replaces
	 * both once the theme or the toolbar swatch is known.
	 */
	private int iconColor = -536870913;
	private int iconTint = -536870913;
	/**
	 * One-shot autoplay requests. autoPlayTrack holds the row from the launch intent's
	 * AutoPlayTrack extra on a fresh creation, or -1 for none. Whichever of refreshPlaylistView or
	 * onServiceConnected first has both a playlist and a service consumes them.
	 */
	private boolean playFirstOnConnect = false;
	private int autoPlayTrack = -1;
	/**
	 * True when the track resources must be expanded by the playlist manager. The playlist then
	 * arrives by broadcast, the refresh item is shown, and onRestart and onStop reload or save it
	 * through the manager.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Carry a ringtone request across the permission dialog, the system settings screen and the
	 * permission result. The type uses the menu group numbers (1 ringtone, 2 notification, 3
	 * alarm), which also serve as permission request codes. -1 in either field means nothing is
	 * pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * View references cached lazily by the setters below. titleView and seekBar are dropped in
	 * onStop, and titleView also in playTrack, so they are looked up again.
	 */
	private TextView totalTimeView = null, currentTimeView = null;
	private ImageButton playButton = null, pauseButton = null;
	private SeekBar seekBar = null;
	private TextView titleView = null;
	/**
	 * The text last given to setTitleText, kept even when the view is missing. Several paths
	 * compare it with the no_track string to tell the placeholder from real text.
	 */
	private String statusText = null;
	private View trackInfoView = null;
	/**
	 * State of the track-info lookup: pendingTask runs it for pendingItem. The callbacks drop any
	 * result whose item no longer matches pendingItem by reference.
	 */
	TrackInfoTask pendingTask = null;
	AudioItem pendingItem = null;
	/**
	 * showingTrackInfo is true while dialog 2 shows results. lastHtml holds a stream URL recorded
	 * by MetadataCallback.onError, and isNewHtml rejects it. It is volatile, so a write made on
	 * one thread is seen on the others.
	 */
	boolean showingTrackInfo = false;
	volatile String lastHtml = null;
	/**
	 * Texts for dialog 2, filled by showTrackInfo or InfoCallback and kept through
	 * onSaveInstanceState. trackInfoScrollY restores the dialog's scroll offset.
	 */
	String trackInfoTitle = null, trackInfoArtist = null, trackInfoAlbum = null, trackInfoYear = null, trackInfoShoutcast = null, trackInfoDescription = null;
	int trackInfoScrollY = 0;

	/**
	 * Refreshed from the stored player type on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Raised when a configuration instance is retained, and lowered again in onPause.
	 */
	private boolean retainingConfig = false;

	/**
	 * One Toast is reused, so successive messages update a single toast instead of creating new
	 * ones.
	 */
	private Toast toast = null;

	/**
	 * SEQUENTIAL, and any unlisted mode through default, restores the plain shuffle icon in the
	 * secondary tint. SHUFFLE keeps the current drawable and paints it in the full icon colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton shuffle_indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle_indicator != null) {
			switch (mode) {
			default:
			case SEQUENTIAL: {
				final Resources resources = getResources();
				shuffle_indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle_indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
			}
			break;
			case SHUFFLE: {
				shuffle_indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist, then to the
	 * indicator and the PLAYLIST_MODE preference. A toast appears only for a non-empty message, so
	 * menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service copy is shuffled only when hasSameOrder reports that its order
					// differs from the local playlist, which was shuffled just above. With no
					// local playlist it is shuffled unconditionally.
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit stores the value before returning, so the next getShuffleMode, which
				// reads preferences first, sees it.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF, also reached through default, shows the plain repeat icon in the secondary tint.
	 * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain icon, both in the full
	 * icon colour.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat_indicator != null) {
			switch (mode) {
			default:
			case OFF: {
				final Resources resources = getResources();
				repeat_indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat_indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
			}
			break;
			case ONE_TRACK: {
				final Resources resources = getResources();
				repeat_indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat_indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			break;
			case ALL_TRACKS: {
				final Resources resources = getResources();
				repeat_indicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat_indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeat_indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
			}
			break;
			}
		}
	}

	/**
	 * Unlike setShuffleMode, the service gets the mode through its own setter rather than by
	 * editing its playlist. The choice persists under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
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
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE makes this
	 * false, which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * On API 23 and later, changing a system sound needs the write-settings permission that the
	 * user grants, checked with Settings.System.canWrite. Earlier releases skip the check and get
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Builds the analytics event name, audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Starts a row through the service. The local cursor moves first; then the service receives
	 * this playlist with startIndex 0 and autoplay off, plus a play intent naming the row. The
	 * item is fetched from the adapter, so with no adapter or no service only the local cursor
	 * moves. If no connection exists yet, the same intent is used to bind, and the UI refresh
	 * waits for onServiceConnected.
	 */
	private void playTrack(int track_index) {
		if (playlist != null) {
			playlist.setCurrentIndex(track_index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track_index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, Audio442495.this, audioService.getClass());
			intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", track_index);
			startService(intent);
			// Forgets the cached title view. The next setTitleText looks it up again, and
			// updatePlaybackUi rewrites the title because titleView is null.
			titleView = null;

			// Update our UI
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * With no refresh item yet (menu not created, or refresh removed), the request is stored in
	 * refreshSpinning and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	/**
	 * Also clears any deferred spin, so a later menu creation does not start it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Rebuilds the control bar from the service. If the service holds this playlist and is
	 * prepared, the seek bar range becomes the track duration, position and total time are copied
	 * (-1 shows 0:00), and the one-second poll starts while playing. If the service is absent or
	 * on another playlist, the bar is disabled and reset to 0:00 with the no_track title. Nothing
	 * happens if the layout has no seek bar.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when there is no cached view, no
					// text yet, or the no_track placeholder, so text set by a broadcast, such as
					// an error message, survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Each call posts another poll; the poll reschedules itself only while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on every call. Drags always update the
				// elapsed label, but reach the service only while it still holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user) {
						if (from_user && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seek_bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seek_bar) {
					}
				});

				// audioService is non-null here, since this branch requires it.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				startBlinking();
				// Redraws the rows against the reset player state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Compares playlists, not playback. It is true whenever the service holds a playlist that
	 * isSameAs this one, including while paused or stopped. Most UI updates driven by the service
	 * are gated on it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Mirrors service broadcasts into the control bar and ignores every broadcast while the
	 * service holds another playlist. After a STATE_CHANGED, the rows are redrawn and a
	 * cache-state sync starts, so row markers follow the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					startBlinking();
					// On stop, a real track title is cleared to empty, while the no_track
					// placeholder is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					startBlinking();
					break;
				// Paused is the one state that starts the blinker; the other cases stop it through
				// startBlinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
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
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seek_position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek_position);
					setCurrentTimeText(TimeFormatter.format(seek_position));
				}
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text falls back to the placeholder. Non-empty text is blanked when the
				// service is stopped and the title already shows real text, matching the Stopped
				// case above.
				String status_text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
				if (status_text == null || status_text.length() == 0) {
					status_text = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							status_text = "";
						}
					}
				}
				setTitleText(status_text);
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
				// The message replaces the title only when the broadcast carries one.
				final String error_message = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
				if (error_message != null) {
					setTitleText(error_message);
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
			final String action = intent.getAction();
			if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Adopts playlists published by the playlist manager. LOADED and EXPANDED read the manager's
	 * current playlist, carry over the user's repeat and shuffle modes, sync it with the service
	 * and rebind the list; LOADED also saves it and refreshes the control bar. NOT_LOADED falls
	 * back to expanding from resources. EXPANDED, or an expansion error, stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced. It is true when the service has
				// no playlist or holds the one being replaced, and then the service is switched to
				// the new object below.
				boolean xfer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap and written onto the new playlist, so a
				// reload keeps the user's choices.
				final Playlist.RepeatMode old_repeat_mode = getRepeatMode();
				final Playlist.ShuffleMode old_shuffle_mode = getShuffleMode();
				final Playlist temp_playlist = Audio442495_PlaylistManager.getCurrentPlaylist();
				if (temp_playlist != null) {
					playlist = temp_playlist;
					playlist.repeatMode = old_repeat_mode;
					playlist.shuffleMode = old_shuffle_mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the adopted playlist back to the manager's JSON file.
					savePlaylist();
					if (xfer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					// Restarts the blinker when the service was already paused on this playlist,
					// because updatePlaybackUi does not start it.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean xfer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode old_repeat_mode = getRepeatMode();
				final Playlist.ShuffleMode old_shuffle_mode = getShuffleMode();
				final Playlist temp_playlist = Audio442495_PlaylistManager.getCurrentPlaylist();
				if (temp_playlist != null) {
					playlist = temp_playlist;
					playlist.repeatMode = old_repeat_mode;
					playlist.shuffleMode = old_shuffle_mode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (xfer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name; valueOf throws for a name outside
				// PlaylistStatus.
				final String status_json = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				if (status_json != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(status_json);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives the service from the binder, refreshes the bar and reconciles playlists. A
	 * non-empty service playlist that isSameAs the local one replaces the local object, so the
	 * service's cursor and state are shown. A missing or empty one is replaced by the local
	 * playlist. Any other playlist is left playing untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName class_name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// If there's a Playlist in the service then we might want to load it
			if (playlist != null && audioService != null) {
				final Playlist newer_playlist = audioService.getPlaylist();
				if (newer_playlist != null && newer_playlist.size() != 0) {
					if (playlist.isSameAs(newer_playlist)) {
						playlist = newer_playlist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newer_playlist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A requested autoplay is consumed once. An explicit track in autoPlayTrack wins
				// over playFirstOnConnect, and both are cleared so a reconnect does not start
				// playback again. As in refreshPlaylistView, it starts only when the service is
				// stopped, or paused on another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag changes; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName class_name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to the shared cache file and merges this screen's own
	 * file into it, and then a sync aligns the row states. A disconnect clears the flag and the
	 * helper.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName class_name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.useCache("audio_cache.dat");
			cacheService.mergeCache("Audio442495_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName class_name) {
			cacheBound = false;
			connectionHelper = null;
		}
	};

	/**
	 * Stores the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles. Cancel, or dismissing
	 * the dialog, clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int track_index) {
		pendingRingtoneType = type;
		pendingTrackIndex = track_index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Sets the track as a system sound once write permission for external storage is held. Without
	 * it, the permission is requested with the type as request code, after a rationale dialog when
	 * the platform asks for one, and onRequestPermissionsResult resumes from the pending fields.
	 * With it, type 1, 2 or 3 maps to the ringtone, notification or alarm type; any other type
	 * starts nothing.
	 */
	private void saveTrackAs(int type, int track_index) {
		pendingRingtoneType = type;
		pendingTrackIndex = track_index;
		final int write_external_storage_permission_check = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (write_external_storage_permission_check != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRingtoneType equals type here, having been stored above.
							ActivityCompat.requestPermissions(Audio442495.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// The menu group number doubles as the permission request code
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			switch (type) {
			// Example: the alarm entry (group 3) on the track at row 5 reaches startSetRingtone(5,
			// RingtoneManager.TYPE_ALARM).
			case 1:
				startSetRingtone(track_index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(track_index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(track_index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Turns a RingtoneManager type into its label for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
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

	/**
	 * Checks, in order: storage mounted, a playlist, a valid row, a non-live track, and telephony
	 * when a ringtone is requested. The first failure shows its own toast. On success, the item,
	 * the playlist folder and the type are sent to SetRingtoneService.
	 */
	private void startSetRingtone(int track_index, int type) {
		final String storage_state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storage_state)) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(track_index) ? playlist.getItem(track_index) : null;
				if (item != null) {
					if (!item.type.isLive()) {
						// Notification and alarm sounds are allowed on devices without a phone
						// radio; only the ringtone needs telephony.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Request codes 1 to 3 are the menu groups that saveTrackAs passed. A grant resumes with
	 * pendingTrackIndex, and a denial does nothing. Other codes go to the base class. The pending
	 * fields are cleared in every case afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int request_code, String[] permissions, int[] results) {
		switch (request_code) {
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(request_code, permissions, results);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission. Its
	 * result code is ignored and the permission is checked directly. On a grant, saveTrackAs
	 * resumes and may still ask for storage permission.
	 */
	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		if (request_code == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					saveTrackAs(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(request_code, result_code, data);
	}

	/**
	 * Exactly one of play and pause is visible. playing is forced to false when the service is on
	 * another playlist, so this screen then shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Each text setter finds its view on first use and caches it. With no such view the text is
	 * dropped, though setTitleText still records statusText.
	 */
	private void setCurrentTimeText(String time_text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time_text);
		}
	}

	private void setTotalTimeText(String time_text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time_text);
		}
	}

	private void setTitleText(String title_text) {
		statusText = title_text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title_text);
		}
	}

	/**
	 * Acts only once setCurrentTimeText has cached currentTimeView; before that, a running blinker
	 * is left alone.
	 */
	void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing the allowed age. The
	 * outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes one
	 * day normally and 0 when restoring track-info state, and onRestart passes one day.
	 */
	private void loadPlaylist(long max_age_millisecs) {
		final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.action.LOAD", null, Audio442495.this, Audio442495_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442495_playlist.json");
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
		startService(intent);
	}

	/**
	 * Publishes a playlist built by an expander carrying the path, the current modes and this
	 * class as owner as the manager's current playlist. It then asks the manager to fill it from
	 * the four resource arrays and save the result. The spinner started here stops on
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442495_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio442495/playlist_867437_245788_442495";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio442495_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442495_track_files);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442495_track_titles);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442495_track_descriptions);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442495_track_types);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442495_playlist.json");
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager saves its current playlist, so this one is published just before the SAVE
	 * request.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.action.SAVE", null, Audio442495.this, Audio442495_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442495_playlist.json");
		Audio442495_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Formats a track for sharing. With a title present, artist, album and year follow in
	 * parentheses, joined by commas with empty parts skipped, and a web URI is appended after a
	 * space; without a title, only the URI is used. Example: title Song, artist A, album B and no
	 * year give Song (A, B). The result is always wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist, album, year;
				artist = item.artist;
				album = item.album;
				year = item.year;
				final boolean has_artist = artist != null && artist.length() > 0, has_album = album != null && album.length() > 0, has_year = year != null && year.length() > 0;
				if (has_artist || has_album || has_year) {
					text = item.title + " (";
					if (has_artist) {
						text += artist;
						if (has_album) {
							text += ", " + album;
						}
						if (has_year) {
							text += ", " + year;
						}
					}
					else if (has_album) {
						text += album;
						if (has_year) {
							text += ", " + year;
						}
					}
					else if (has_year) {
						text += year;
					}
					text += ")";
				}
				else {
					text = item.title;
				}
				if (item.hasWebUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * OK and Cancel share one listener and are told apart by the which argument. Back or an
	 * outside tap reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel_listener).create().show();
	}

	/**
	 * Keys in the activity's own preferences from getPreferences, which are separate from the
	 * named file that getPrefs opens.
	 */
	private static final String POSITION = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * The named file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return Audio442495.this.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Preferences win and default to OFF, so while preferences are available the fallbacks to the
	 * playlist or the service are not reached. A stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat_mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeat_mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeat_mode == null) {
			if (playlist != null) {
				repeat_mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeat_mode = audioService.getRepeatMode();
			}
			else {
				repeat_mode = Playlist.RepeatMode.OFF;
			}
		}
		return repeat_mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle_mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffle_mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffle_mode == null) {
			if (playlist != null) {
				shuffle_mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffle_mode = audioService.getShuffleMode();
			}
			else {
				shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle_mode;
	}

	/**
	 * Remembers the first fully visible row (0 when none is fully visible), plus the player state
	 * and the current index. Here only the row is read back, by refreshPlaylistView.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int first_item = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first_item == -1) {
				first_item = 0;
			}

			final SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				final SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt(POSITION, first_item);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Ignores null or empty messages.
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

	/**
	 * Starts a TrackCacheTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync() {
		// Each call creates a new task. Only the newest is kept in cacheTask, which is what onStop
		// cancels.
		cacheTask = new TrackCacheTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Creates the adapter on first use and later swaps its playlist, starts a cache sync, and
	 * scrolls to the row saved by saveListState. It then consumes any autoplay request once the
	 * service is present. Example: with autoPlayTrack 3 and the service stopped, row 3 plays; with
	 * the service paused on this same playlist, nothing starts, yet the request is still cleared.
	 * Without a service, the requests wait for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442495));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		final SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			final int pos = sp.getInt(POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean xfer = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !xfer)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playFirstOnConnect) {
				final boolean xfer = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !xfer)) {
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Control bar buttons. Play hands the whole playlist to the service and starts its current
	 * index, or 0 with no playlist. Prev and next go through the service only while it holds this
	 * playlist; otherwise they just move the local cursor and redraw. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			switch (id) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, Audio442495.this, audioService.getClass());
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, Audio442495.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, Audio442495.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio442495.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, Audio442495.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffle_mode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffle_mode, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				switch (repeat_mode) {
					case OFF:
						repeat_mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeat_mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeat_mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeat_mode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeat_mode, getString(R.string.repeat_is_off));
						break;
				}
				break;
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Returns true for the items handled fully here and passes the rest to the base class. The
	 * shuffle items leave delegate true, so the base class also sees them, and the repeat items
	 * are handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean delegate = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, Audio442495.this, audioService.getClass());
				startService(intent);
			}
			delegate = false;
			break;
		// Scrolls to the current row only when the service holds this playlist and is not stopped;
		// otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			if (isPlaylistPlaying() && !audioService.isStopped()) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
				return true;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			delegate = false;
			break;
		// Saves the scroll row first, so refreshPlaylistView can restore it after the expansion
		// broadcast.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			delegate = false;
			break;
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffle_mode, null);
		}
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffle_mode, null);
		}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeat_mode, null);
				delegate = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeat_mode, null);
				delegate = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeat_mode, null);
				delegate = false;
			}
			break;
		case R.id.share:
			String listening_text = "";
			// A prepared service supplies the share text. Otherwise the playlist's current item is
			// used. When both yield nothing, the label fills the text.
			if (audioService != null && audioService.isPrepared()) {
				final String title_text = audioService.getNowPlayingText();
				if (title_text != null && title_text.length() > 0 && !title_text.equals(getString(R.string.no_track))) {
					listening_text = getString(R.string.listening_to, title_text);
				}
				final AudioItem stream_item = audioService.getCurrentItem();
				if (stream_item != null && stream_item.hasWebUri()) {
					if (listening_text.length() > 0) {
						listening_text += " ";
					}
					listening_text += stream_item.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				final AudioItem current_item = playlist.getCurrentItem();
				listening_text = buildListeningText(current_item);
			}
			if (listening_text.length() == 0) {
				listening_text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
			}
			final Intent send_intent = new Intent(Intent.ACTION_SEND);
			send_intent.setType("text/plain");
			send_intent.putExtra(Intent.EXTRA_TEXT, listening_text);
			startActivity(send_intent);
			delegate = false;
			break;
		}
		return !delegate ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffle_operator_menu_item = menu.findItem(R.id.shuffle_mode);
		if (shuffle_operator_menu_item != null) {
			final SubMenu submenu = shuffle_operator_menu_item.getSubMenu();
			if (submenu != null) {
				final Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				final MenuItem op_item = submenu.findItem(shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (op_item != null) {
					op_item.setChecked(true);
				}
			}
		}
		final MenuItem repeat_operator_menu_item = menu.findItem(R.id.repeat_mode);
		if (repeat_operator_menu_item != null) {
			final SubMenu submenu = repeat_operator_menu_item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				int id_to_find = R.id.repeat_mode_off;
				switch (repeat_mode) {
					default:
					case OFF:
						id_to_find = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id_to_find = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id_to_find = R.id.repeat_mode_all;
						break;
				}
				final MenuItem op_item = submenu.findItem(id_to_find);
				if (op_item != null) {
					op_item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves track-info and refresh state, so onCreate can reopen a dialog or resume a lookup after
	 * recreation. The scroll offset is read from the live view and written only while results are
	 * shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The share item is forced to an always-shown icon or removed, depending on shareMenuIcon. The
	 * refresh item is kept only for expandable playlists, and a spin requested earlier starts now
	 * that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuIcon) {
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
		if (needsRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflated menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The list is brought up to date again after the activity returns: EXPANDED expands once more,
	 * and SAVED reloads a file up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Audio442495_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onPause() {
		// Saves the scroll row on every pause, so refreshPlaylistView can restore it.
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is busy, the cache task
	 * is cancelled, both services are unbound and all three receivers are unregistered. Dropping
	 * titleView and seekBar makes the next onStart look them up again, and the progress poll
	 * returns early in the meantime.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio442495_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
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
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		seekBar = null;
		stopRefreshAnimation();

		// startBlinking stops the blink and leaves the time shown; onServiceConnected starts it
		// again after the next onStart binds.
		startBlinking();
	}

	/**
	 * Cancels a running track-info lookup. Clearing pendingItem also makes any late callback drop
	 * its result.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * True for a URL other than lastHtml. Example: once onError has stored a stream URL, asking
	 * again for that URL returns false and the dialog opens with empty metadata. A null URL also
	 * returns false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Names of the screens treated as parents, read from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442495_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Negative rows are ignored; any other row starts at once through playTrack.
	 */
	@Override
	public final void onItemClick(int row) {
		if (row < 0) {
			return;
		}
		playTrack(row);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the row, which
	 * onContextItemSelected reads back. Groups: 6 track info (only with an item), 1 ringtone (only
	 * with telephony), 2 notification, 3 alarm, 4 share. Invalid rows get no menu.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int row) {
		if (playlist == null || !playlist.isValidIndex(row)) {
			return;
		}
		final AudioItem item = playlist.getItem(row);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, row, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled) {
			if (hasTelephony()) {
				menu.add(1, row, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled) {
			menu.add(2, row, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, row, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, row, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id, using the item id as the row; an id of -1 goes straight to the
	 * base class. Groups 11 to 19 act on the row's cache entry and on playback.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem action) {
		final int position = action.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(action);
		}

		boolean delegate = true;
		switch (action.getGroupId()) {
		case 6:
			if (playlist != null) {
				final AudioItem item = playlist.getItem(position);
				if (item != null) {
					// pendingItem selects the track for onPrepareDialog, which starts the lookup
					// when dialog 3 is shown.
					item.type.isLive();
					pendingItem = item;
					showDialog(3);
				}
			}
			delegate = false;
			break;
		case 1:
			if (ringtoneMenuEnabled) {
				// Without write-settings permission the settings screen comes first, and
				// saveTrackAs then resumes from onActivityResult.
				if (canWriteSettings()) {
					saveTrackAs(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
			}
			delegate = false;
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					saveTrackAs(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
			}
			delegate = false;
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					saveTrackAs(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
			}
			delegate = false;
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent send_intent = null;
				if (playlist != null) {
					final AudioItem item = playlist.getItem(position);
					if (item != null) {
						String listening_text = buildListeningText(item);
						if (listening_text.length() == 0) {
							listening_text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
						}
						send_intent = new Intent(Intent.ACTION_SEND);
						send_intent.setType("text/plain");
						send_intent.putExtra(Intent.EXTRA_TEXT, listening_text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (send_intent != null) {
					startActivity(send_intent);
				}
			}
			delegate = false;
			break;
		// Deletes the cached copy through the bound service, or by intent when the service is not
		// bound.
		case 19:
			if (playlist != null) {
				final AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteFromCache(item.uri);
					}
					else {
						final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", item.uri);
						this.startService(intent);
					}
				}
			}
			delegate = false;
			break;
		// Cancelling needs the bound service; without it nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				final AudioItem item = playlist.getItem(position);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			delegate = false;
			break;
		// Queues a download of cacheable, non-live tracks, either directly or by intent.
		case 12:
			if (playlist != null) {
				final AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (item.isCacheable() && !item.type.isLive()) {
						if (cacheService != null) {
							cacheService.queueDownload(item.uri);
						}
						else {
							final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", item.uri);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
			}
			delegate = false;
			break;
		// Downloads the track and plays it when done. The play request is a PendingIntent for
		// AudioService carrying the row, the playlist id, the manager prefix, the title and a
		// nested PendingIntent that reloads the playlist file. Fresh request codes from
		// IdGenerator keep these PendingIntents from matching earlier ones.
		case 11:
			if (playlist != null) {
				final AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (item.isCacheable() && !item.type.isLive()) {
						final int request_code = IdGenerator.next();
						final Playlist current_playlist = playlist;
						final String title = item.title;
						final Intent autoplay_intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
						autoplay_intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
						autoplay_intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
						if (current_playlist != null) {
							autoplay_intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", current_playlist.id);
						}
						autoplay_intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442495_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoplay_intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
						}
						final Intent load_intent = Audio442495_PlaylistManager.createLoadIntent(this, "Audio442495_playlist.json");
						autoplay_intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));
						final PendingIntent autoplay_pending_intent = PendingIntent.getService(this, request_code, autoplay_intent, 0);
						if (autoplay_pending_intent != null) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, autoplay_pending_intent);
							}
							else {
								final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", item.uri);
								intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
								intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", autoplay_pending_intent);
								this.startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			delegate = false;
			break;
		// Both groups simply start the row.
		case 14:
		case 15:
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			delegate = false;
			break;
		// Pause and stop act only on the row the service is on within this playlist; other rows do
		// nothing.
		case 16:
			if (audioService != null && playlist != null) {
				if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, Audio442495.this, audioService.getClass());
					startService(intent);
				}
			}
			delegate = false;
			break;
		case 17:
			if (audioService != null && playlist != null) {
				if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, Audio442495.this, audioService.getClass());
					startService(intent);
				}
			}
			delegate = false;
			break;
		// Sets the cache's integer value for the row's URI to 0. For the row now playing from this
		// playlist, the service also seeks to 0. The list redraws only when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean update_ui = false;
				// We reset both the remote copy of the Playlist, and our local copy
				if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setIntValue(playlist.getUri(position), 0);
					}
					update_ui = true;
				}
				else if (cacheService != null) {
					cacheService.setIntValue(playlist.getUri(position), 0);
					update_ui = true;
				}
				if (update_ui) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			delegate = false;
			break;
		}
		return !delegate ? true : super.onContextItemSelected(action);
	}

	/**
	 * Reconciles each row's cache entry with the files on disk and with the player, off the UI
	 * thread, and returns whether anything changed, which onPostExecute uses to redraw. It reads
	 * the activity's fields directly, so it sees whatever they hold while it runs.
	 */
	final class TrackCacheTask extends AsyncTask<Object, Void, Object> {
		Audio442495 activity = null;

		// Brings the cache states of the tracks in line with the cached files and the player
		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist current_playlist = activity.playlist;
			boolean tracks_updated = false;

			// Nothing is done without a playlist and a bound cache service.
			if (current_playlist != null && activity.cacheService != null) {
				// cacheRequested decides whether cached files count at all; caching_allowed lets
				// queued downloads be queued again.
				boolean cacheRequested = CacheSettings.isCacheEnabled();
				boolean caching_allowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean audio_service_playlist_same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current_item = audio_service_playlist_same ? activity.audioService.getCurrentItem() : AudioItem.empty();
					CacheItem.CacheState cache_state;
					final int num_tracks = activity.playlist.size();
					for (int track_num = 0; track_num < num_tracks && !isCancelled(); ++track_num) {
						final AudioItem item = activity.playlist.getItem(track_num);
						if (item != null) {
							final String from_path = item.uri;
							boolean same_item = item.isSameAs(current_item);
							if (activity.cacheService.contains(from_path)) {
								final CacheItem cache_item = activity.cacheService.getItem(from_path);
								if (cache_item.cached) {
									// A cached flag survives only with caching enabled, a file
									// name and an existing file; anything else unmarks it.
									if (!(cacheRequested && activity.cacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && (new File(activity.cacheService.getPath(from_path))).exists())) {
										activity.cacheService.setCached(from_path, false);
										tracks_updated = true;
									}
								}
								else {
									// A finished download that is not yet flagged gets flagged
									// when its file exists and reset to NONE otherwise; either way
									// the row has changed.
									if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheRequested && activity.cacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && (new File(activity.cacheService.getPath(from_path))).exists()) {
											activity.cacheService.setCached(from_path, true);
										}
										else {
											cache_state = CacheItem.CacheState.NONE;
											activity.cacheService.setState(from_path, cache_state);
										}
										tracks_updated = true;
									}
								}
								// Queued entries go back to the downloader when auto download is
								// on. A PLAYING or STREAMING mark on any row other than the
								// service's current item on this playlist becomes STOPPED.
								cache_state = cache_item.state;
								if (caching_allowed && cache_state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.type.isLive()) {
											activity.cacheService.queueDownload(item.uri);
										}
									}
								}
								else if (cache_state == CacheItem.CacheState.PLAYING || cache_state == CacheItem.CacheState.STREAMING) {
									if (!audio_service_playlist_same || !same_item) {
										activity.cacheService.setState(from_path, CacheItem.CacheState.STOPPED);
										tracks_updated = true;
									}
								}
							}
							// The current row then gets STREAMING, PLAYING or PAUSED from the
							// service; in any other service state it is left as it is.
							if (audio_service_playlist_same && same_item) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cache_state = CacheItem.CacheState.STREAMING;
									}
									else {
										cache_state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									cache_state = CacheItem.CacheState.PAUSED;
								}
								else {
									cache_state = null;
								}
								if (cache_state != null) {
									activity.cacheService.setState(from_path, cache_state);
									tracks_updated = true;
								}
							}
						}
					}
				}
				else {
					// Without the player, only the file checks run.
					final int num_tracks = activity.playlist.size();
					CacheItem.CacheState cache_state;
					for (int track_num = 0; track_num < num_tracks && !isCancelled(); ++track_num) {
						final AudioItem item = activity.playlist.getItem(track_num);
						if (item != null) {
							final String from_path = item.uri;
							if (activity.cacheService.contains(from_path)) {
								final CacheItem cache_item = activity.cacheService.getItem(from_path);
								if (cache_item.cached) {
									if (!(cacheRequested && activity.cacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && (new File(activity.cacheService.getPath(from_path))).exists())) {
										activity.cacheService.setCached(from_path, false);
										tracks_updated = true;
									}
								}
								else {
									if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheRequested && activity.cacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && (new File(activity.cacheService.getPath(from_path))).exists()) {
											activity.cacheService.setCached(from_path, true);
										}
										else {
											cache_state = CacheItem.CacheState.NONE;
											activity.cacheService.setState(from_path, cache_state);
										}
										tracks_updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(tracks_updated);
		}

		/**
		 * Redraws only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Clears the pending lookup and, on the next loop pass, replaces progress dialog 3 with dialog
	 * 2. Null or empty metadata yields the track title only. Otherwise the stream's song title
	 * follows after a blank line, and a status block lists the online state, listeners, peak,
	 * maximum and bitrate. Artist, album and year stay blank for streams.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// TrackMetadata.empty() is compared by reference, as onPrepareDialog passes it
					// for a URL that was already recorded.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						final String eol = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;
						final StringBuilder info_text_builder = new StringBuilder()
								.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(eol)
								.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
								.append(eol)
								.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
								.append(eol)
								.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
								.append(eol)
								.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = info_text_builder.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Delivers a stream metadata result only while pendingItem is still this item, so cancelled or
	 * replaced lookups are dropped. The post here and the one in showTrackInfo each add a loop
	 * pass.
	 */
	private final class MetadataCallback implements MetadataFetchTask.DownloadListener {
		private AudioItem item = null;
		private Audio442495 callback_activity = null;

		public MetadataCallback(Audio442495 callback_activity, AudioItem item) {
			this.callback_activity = callback_activity;
			this.item = item;
		}

		@Override
		public final void onResult(final TrackMetadata metadata) {
			if (callback_activity.pendingItem == item && callback_activity.handler != null) {
				callback_activity.handler.post(new Runnable() {
					@Override
					public final void run() {
						callback_activity.showTrackInfo(item, metadata);
					}
				});
			}
		}

		/**
		 * The lookup reports an empty result after an error, which opens the dialog; an error
		 * only keeps the stream's url for codes -3 and -1, so it is not looked up again.
		 */
		@Override
		public final void onError(final String url, final int code) {
			if (code == -3 || code == -1) {
				callback_activity.lastHtml = url;
			}
		}
	}

	/**
	 * Same contract as MetadataCallback, used for assets and non-live streams: the tags read, or
	 * null for none, fill the dialog.
	 */
	private final class InfoCallback implements TrackInfoCallback {
		private AudioItem item = null;
		private Audio442495 callback_activity = null;

		public InfoCallback(Audio442495 callback_activity, AudioItem item) {
			this.callback_activity = callback_activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo info) {
			// Results for an item that is no longer pending are dropped, as in MetadataCallback. A
			// null info leaves artist, album and year empty.
			if (callback_activity.pendingItem == item && callback_activity.handler != null) {
				callback_activity.handler.post(new Runnable() {
					@Override
					public final void run() {
						callback_activity.removeDialog(3);
						callback_activity.pendingTask = null;
						callback_activity.pendingItem = null;
						callback_activity.trackInfoTitle = item.title;
						callback_activity.trackInfoArtist = info != null ? info.artist : "";
						callback_activity.trackInfoAlbum = info != null ? info.album : "";
						callback_activity.trackInfoYear = info != null ? info.year : "";
						callback_activity.trackInfoShoutcast = "";
						callback_activity.trackInfoDescription = item.description;
						callback_activity.trackInfoScrollY = 0;
						callback_activity.showingTrackInfo = true;
						callback_activity.startBlinking();
						callback_activity.showDialog(2);
					}
				});
			}
		}
	}

	/**
	 * The framework creates each managed dialog once and reuses it until removeDialog, while
	 * onPrepareDialog runs on every show. Dialog 3 is a cancelable progress spinner whose cancel
	 * aborts the lookup. Dialog 2 inflates trackInfoView for the results, and both OK and cancel
	 * clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(Audio442495.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// With no running task, cancelling only dismisses the spinner, and pendingItem
					// is kept.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		case 2:
			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog_builder.setTitle(R.string.track_info_dialog_title);
			dialog_builder.setView(trackInfoView);
			dialog_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dlg, int which) {
					showingTrackInfo = false;
				}
			});
			dialog_builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = dialog_builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Dialog 3 starts a fresh lookup every time it is shown, and its result opens dialog 2. With
	 * no pendingItem, the progress dialog is removed on the next loop pass and the error toast shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		default:
			break;
		case 3:
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// Live streams query metadata unless the URL is the one recorded in lastHtml; in
				// that case the result dialog opens at once with empty metadata.
				if (item.type.isLive()) {
					final AudioItem item_copy = item;
					if (item_copy != null) {
						if (isNewHtml(item.uri)) {
							this.pendingItem = item_copy;
							final MetadataCallback infoTaskCallback = new MetadataCallback(Audio442495.this, item_copy);
							final MetadataFetchTask task = new MetadataFetchTask(infoTaskCallback);
							pendingTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item_copy, TrackMetadata.empty());
						}
					}
				}
				else {
					final AudioItem item_copy = item;
					if (item_copy != null) {
						this.pendingItem = item_copy;
						final InfoCallback infoTaskCallback = new InfoCallback(Audio442495.this, item_copy);
						if (item.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(infoTaskCallback);
							pendingTask = task;
							try {
								String uri = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								// Assets live under the playlist folder when one is set: for
								// folder f and uri a.mp3, the asset path is f/a.mp3.
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								// openFd throws IOException when the asset cannot be opened as a
								// descriptor, for example when it is stored compressed. The
								// fallback runnable then takes over on the next loop pass.
								task.execute(getAssets().openFd(uri));
							}
							catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new TrackInfoFallbackRunnable(this, item));
								}
							}
						}
						else {
							// Other non-live items are read from their URI by StreamInfoTask.
							final StreamInfoTask task = new StreamInfoTask(infoTaskCallback);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
			}
			else if (this.handler != null) {
				this.handler.post(new TrackInfoErrorRunnable(this));
			}
			break;
		case 2:
			// Fills the result view. Artist, album, year, stream status and description each have
			// a heading, a divider and a text, which are hidden together when the value is empty.
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View vHeading = trackInfoView.findViewById(R.id.artist_heading);
				View vLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (vHeading != null) {
						vHeading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (vHeading != null) {
						vHeading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				vHeading = trackInfoView.findViewById(R.id.album_heading);
				vLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (vHeading != null) {
						vHeading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (vHeading != null) {
						vHeading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				vHeading = trackInfoView.findViewById(R.id.year_heading);
				vLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (vHeading != null) {
						vHeading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (vHeading != null) {
						vHeading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				vLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (vHeading != null) {
						vHeading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (vHeading != null) {
						vHeading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				vHeading = trackInfoView.findViewById(R.id.description_heading);
				vLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (vHeading != null) {
						vHeading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the scroll runs after layout and restores the offset
							// saved before recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (vHeading != null) {
						vHeading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	/**
	 * Binds both services and registers the three receivers, each only when not already done, and
	 * then refreshes the bar. The cache bind shares the player bind's guard, so both are requested
	 * together.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Steps, in order: the broadcast manager is fetched before onStart registers receivers, the
	 * control bar is inflated from its stub and its buttons wired, the list is set up, saved
	 * dialog and refresh state is restored, and the playlist is requested. A fresh launch reads
	 * the autoplay row, while a recreation keeps it at -1.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio442495_activity_title);

		final ViewStub music_controls_stub = (ViewStub) findViewById(R.id.music_controls);
		if (music_controls_stub != null) {
			music_controls_stub.setLayoutResource(R.layout.music_controls);
			music_controls_stub.setInflatedId(View.NO_ID);
			// If inflation yields nothing, the stub is hidden.
			boolean success = music_controls_stub.inflate() != null;
			if (!success) {
				music_controls_stub.setVisibility(View.GONE);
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelResId == -1) {
			labelResId = ColorUtils.getLabelResId(this);
		}

		// True when a track-info dialog was showing or a lookup was pending. It switches the
		// allowed playlist age passed to loadPlaylist from one day to 0.
		boolean state_saved = false;
		if (savedInstanceState != null) {
			state_saved = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = state_saved;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				state_saved = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTitleText(this.statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated screen does not read the launch request again, so it is not replayed.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;

		// When the manager is not already loading, an expandable playlist is loaded from its file
		// and arrives by broadcast, while a plain one is built from resources right here. While
		// the manager is loading, its broadcast will follow, so only the flags and the spinner are
		// set.
		if (!Audio442495_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio442495_track_types, R.array.Audio442495_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				loadPlaylist(!showingTrackInfo && !state_saved ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio442495/playlist_867437_245788_442495";
				Playlist.PlaylistExpander loaded_expander = expander.fromResources(this, R.array.Audio442495_track_files, R.array.Audio442495_track_titles, R.array.Audio442495_track_descriptions, R.array.Audio442495_track_types);
				loaded_expander.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded_expander.shuffleMode = getShuffleMode();
				loaded_expander.repeatMode = getRepeatMode();
				loaded_expander.ownerClassName = this.getClass().getName();
				playlist = loaded_expander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio442495_track_types, R.array.Audio442495_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio442495_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display;
		display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives the colours from the toolbar theme until a swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Hands a newly adopted playlist to the service while keeping the track it is on. If the
	 * service holds a playlist that neither matches the local one nor isSameAs the new one, the
	 * service is left untouched. Otherwise the service's current track carries over: the service
	 * playlist's index is used while it still points at the current item, else the item is
	 * searched in the new list by item and then by URI. Example: index 4 now holds another item
	 * and the current item sits at 2, so 2 becomes current.
	 */
	private void syncServicePlaylist(Playlist temp_playlist) {
		if (audioService != null && temp_playlist != null) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				Playlist.prepare();
				if (!service_playlist.matches(playlist)) {
					if (!service_playlist.isSameAs(temp_playlist)) {
						return;
					}
					int old_track = service_playlist.getCurrentIndex();
					if (old_track == -1 || !AudioItem.areSame(service_playlist.getItem(old_track), audioService.getCurrentItem())) {
						AudioItem current_item = audioService.getCurrentItem();
						if (current_item != null) {
							old_track = temp_playlist.indexOf(current_item);
							if (old_track == -1) {
								old_track = temp_playlist.indexOfUri(current_item.uri);
							}
						}
						else {
							old_track = -1;
						}
					}
					if (temp_playlist.isValidIndex(old_track)) {
						temp_playlist.setCurrentIndex(old_track);
					}
				}
				// The new playlist also takes the service's playback state.
				temp_playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(temp_playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A swatch of -1 means none; otherwise the control bar takes the toolbar colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	/**
	 * With titleColor -1, the icon colour comes from the toolbar theme's text colour when the
	 * theme attribute exists; otherwise the previous value stays. iconTint is the theme's
	 * secondary text colour, or iconColor when there is no theme. The indicators get the tint
	 * here, and updateShuffleIndicator and updateRepeatIndicator switch them to iconColor for
	 * active modes.
	 */
	private void applyToolbarColors(int titleColor) {
		if (titleColor == -1) {
			final int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
				iconColor = titleColor;
			}
		}
		else {
			iconColor = titleColor;
		}

		iconTint = iconColor;
		final int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme), iconColor);
		}
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(iconColor);
		}
		final TextView timer_current = (TextView) findViewById(R.id.time_current);
		if (timer_current != null) {
			timer_current.setTextColor(iconColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle_indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle_indicator != null) {
			shuffle_indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat_indicator != null) {
			repeat_indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView timer_total = (TextView) findViewById(R.id.time_total);
		if (timer_total != null) {
			timer_total.setTextColor(iconColor);
		}
	}
}
