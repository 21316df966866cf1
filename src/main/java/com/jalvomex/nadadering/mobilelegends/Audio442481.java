/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. onStart binds that service
 * and AudioCacheService and registers local broadcast receivers; onStop undoes all of it, so every
 * service field may be null between those calls. The playlist is either built directly from
 * resource arrays or requested from Audio442481_PlaylistManager, which reports back by broadcast
 * and hands over the list through its static current playlist. Player state broadcasts update the
 * title, seek bar and buttons, then start a CacheSyncTask that brings each row's cache state in
 * line with the player. Row context menus set a track as ringtone, notification or alarm sound
 * after a chain of permission steps, share it, or show its track info; shuffle and repeat choices
 * are stored in shared preferences.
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

import com.jalvomex.nadadering.mobilelegends.Playlist.RepeatMode;
import com.jalvomex.nadadering.mobilelegends.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens for its own control button clicks and serves as the adapter's row-click and
 * context-menu listener, which is why refreshAdapter passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio442481 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Background task that walks the playlist and corrects each row's cache entry. The activity
	 * field must be set before execute, which startCacheSync does. It returns true when any entry
	 * changed, and only then does onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio442481 activity;

		protected final Object doInBackground(Object[] urls) {
			Playlist list = activity.playlist;
			boolean ok = false;
			boolean cacheEnabled;
			boolean autoDownload;
			boolean samePlaylist;
			boolean isPlaying;
			int n;
			AudioItem playingItem;
			AudioItem item;
			String url;

			// The cache service is only set once cacheConnection connects, so a sync started
			// earlier does nothing and returns false.
			if ((list != null) && (activity.audioCacheService != null)) {
				cacheEnabled = CacheSettings.isCacheEnabled();
				autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the audio service bound, the loop also mirrors the player's state onto the
				// playing row; the else branch further down only checks cached files against disk.
				if (activity.audioService != null) {
					samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, playingItem falls back to
					// AudioItem.empty(). isPlaying is only ever read together with samePlaylist, so
					// that fallback never marks a row as playing.
					playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					n = activity.playlist.size();
					ok = false;
					// The loop checks isCancelled on every step because onStop cancels the task,
					// and the cache service may be unbound soon after that.
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							isPlaying = item.isSameAs(playingItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem ci = activity.audioCacheService.getItem(url);
								// An entry marked cached keeps that mark only while caching is
								// enabled, it has a non-empty file name and the file exists at the
								// service's path; otherwise it is unmarked and the row needs
								// redrawing.
								if (ci.cached) {
									if (cacheEnabled && (activity.audioCacheService != null) &&
										(ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(url)).exists())) {
										// ok, do nothing
									}
									else {
										activity.audioCacheService.setCached(url, false);
										ok = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && (activity.audioCacheService != null) &&
										(ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(url)).exists())) {
										activity.audioCacheService.setCached(url, true);
									}
									else
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									ok = true;
								}
								// The state is read from ci, the object fetched before the calls
								// above. A QUEUED entry is queued again only with auto-download on
								// and only for a cacheable, non-live item.
								CacheItem.CacheState cs = ci.state;
								if (autoDownload && (cs == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLive())
										activity.audioCacheService.queueDownload(item.uri);
								}
								else if ((cs == CacheItem.CacheState.PLAYING) || (cs == CacheItem.CacheState.STREAMING)) {
									if (!samePlaylist || !isPlaying) {
										activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										ok = true;
									}
								}
							}
							// For the row the service is on, the cache state follows the player:
							// STREAMING while streaming, PLAYING while playing otherwise, PAUSED
							// when paused. Any other player state skips to the next row through
							// continue, so ok is not set for it.
							if (samePlaylist && isPlaying) {
								AudioService as = activity.audioService;
								if (as.isPlaying()) {
									if (as.isStreaming())
										activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
								else if (as.isPaused())
									activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								else
									continue;
								ok = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file checks run; a cached entry whose
					// file still exists is skipped by continue.
					n = activity.playlist.size();
					ok = false;
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							if (activity.audioCacheService.contains(url)) {
								CacheItem ci = activity.audioCacheService.getItem(url);
								if (ci.cached) {
									if (cacheEnabled && (activity.audioCacheService != null) &&
										(ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(url)).exists())) {
										continue;
									}
									activity.audioCacheService.setCached(url, false);
									ok = true;
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && (activity.audioCacheService != null) &&
										(ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(url)).exists())) {
										activity.audioCacheService.setCached(url, true);
									}
									else
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									ok = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed so onPostExecute can read it back through the raw AsyncTask signature.
			return new Boolean(ok);
		}
		protected final void onCancelled() { }
		/**
		 * Runs on the main thread. A cancelled task or an unchanged result leaves the list alone,
		 * and a missing RecyclerView or adapter is tolerated.
		 */
		protected final void onPostExecute(Object ok) {
			if (!isCancelled() && ((Boolean) ok) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context ctx, Intent intent) {
		}
		public AudioCacheServiceReceiver() { super(); }
	}
	/**
	 * Registered in onStart and unregistered in onStop through LocalBroadcastManager. Every
	 * broadcast is ignored while the service holds a different playlist, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (!Audio442481.this.isPlayingCurrentPlaylist())
				return;
			if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState constant; Enum.valueOf
				// throws on a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				// Preparing shows the coming track's title, switches to the pause button, stops
				// the paused blink and zeroes the seek bar and elapsed time.
				case Preparing:
					if (Audio442481.this.audioService != null)
						Audio442481.this.setTrackTitle(Audio442481.this.audioService.getNowPlayingText());
					Audio442481.this.updatePlayPauseButtons(true);
					Audio442481.this.stopBlink();
					if (Audio442481.this.progressBar != null)
						Audio442481.this.progressBar.setProgress(0);
					Audio442481.this.setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop sets progressBar to null, so the seek bar is looked up again here. A
					// stopped player clears the title unless the title already reads no_track.
					if (Audio442481.this.progressBar == null)
						Audio442481.this.progressBar = (SeekBar) findViewById(R.id.seekbar);
					if (Audio442481.this.progressBar != null)
						Audio442481.this.progressBar.setProgress(0);
					Audio442481.this.setCurrentTimeText("0:00");
					Audio442481.this.updatePlayPauseButtons(false);
					Audio442481.this.stopBlink();
					if ((Audio442481.this.statusText != null) &&
						!Audio442481.this.statusText.equals(Audio442481.this.getString(R.string.no_track)))
						Audio442481.this.setTrackTitle("");
					break;
				// Playing rebuilds all controls from the service; refreshControls also restarts
				// the once-a-second progress updater.
				case Playing:
					Audio442481.this.refreshControls();
					Audio442481.this.updatePlayPauseButtons(true);
					Audio442481.this.stopBlink();
					break;
				case Paused:
					Audio442481.this.updatePlayPauseButtons(false);
					Audio442481.this.startBlink();
					break;
				default:
					break;
				}
				// After any state change the whole list is redrawn and a cache sync is started, so
				// the rows' play markers and cache states follow the player.
				RecyclerView.Adapter adapter = Audio442481.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				Audio442481.this.startCacheSync();
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 and is in the same unit as the seek bar maximum
				// that refreshControls takes from getDuration.
				if (Audio442481.this.progressBar != null) {
					int pos = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					Audio442481.this.progressBar.setProgress(pos);
					Audio442481.this.setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A missing or empty text shows no_track. A non-empty text is blanked when the
				// service is stopped and the title is not no_track, matching the Stopped case
				// above.
				String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0)) {
					if ((Audio442481.this.audioService != null) &&
						(Audio442481.this.audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(Audio442481.this.statusText != null) &&
						!Audio442481.this.statusText.equals(Audio442481.this.getString(R.string.no_track)))
						text = "";
				}
				else
					text = Audio442481.this.getString(R.string.no_track);
				Audio442481.this.setTrackTitle(text);
			}
			else if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action) &&
				"com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
				if (errorText != null)
					Audio442481.this.setTrackTitle(errorText);
			}
		}
		public AudioServiceReceiver() { super(); }
	}
	/**
	 * Receives the results of LOAD, EXPAND and SAVE requests sent to Audio442481_PlaylistManager.
	 * The playlist itself arrives through the manager's static getCurrentPlaylist, not through the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context ctx, Intent intent) {
			boolean samePlaylist;
			String action = intent.getAction();
			String s;
			if ("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares the service's list
				// with the old one; it is also true when the service has no playlist. When true,
				// the service is given the new list below.
				samePlaylist = (Audio442481.this.audioService != null) &&
					((Audio442481.this.audioService.getPlaylist() == null) ||
					Audio442481.this.audioService.getPlaylist().isSameAs(Audio442481.this.playlist));
				// Shuffle and repeat come from preferences and are copied onto the new list, so
				// the user's choices override whatever modes the loaded list carries.
				RepeatMode repeatMode = Audio442481.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio442481.this.getShuffleMode();
				Playlist p = Audio442481_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Audio442481.this.playlist = p;
					Audio442481.this.playlist.repeatMode = repeatMode;
					Audio442481.this.playlist.shuffleMode = shuffleMode;
					Audio442481.this.syncServicePlaylist(Audio442481.this.playlist);
					Audio442481.this.refreshAdapter();
					Audio442481.this.updateShuffleIndicator(Audio442481.this.getShuffleMode());
					Audio442481.this.updateRepeatIndicator(Audio442481.this.getRepeatMode());
					// The loaded list is saved back right away through the manager's SAVE action.
					Audio442481.this.savePlaylist();
					if (samePlaylist) {
						Audio442481.this.audioService.setPlaylist(Audio442481.this.playlist);
						Audio442481.this.audioService.startIndex = 0;
					}
					Audio442481.this.refreshControls();
					AudioService as = Audio442481.this.audioService;
					// Restores the blinking elapsed time when the service is paused on this
					// playlist.
					if ((as != null) && Audio442481.this.isPlayingCurrentPlaylist() &&
						(as.getState() == AudioService.PlaybackState.Paused))
						Audio442481.this.startBlink();
				}
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				Audio442481.this.expandPlaylist();
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded list, without an explicit save, because
				// expandPlaylist asks the manager to save after expanding. The refresh spinner is
				// hidden whether or not a playlist came back.
				samePlaylist = (Audio442481.this.audioService != null) &&
					((Audio442481.this.audioService.getPlaylist() == null) ||
					Audio442481.this.audioService.getPlaylist().isSameAs(Audio442481.this.playlist));
				RepeatMode repeatMode = Audio442481.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio442481.this.getShuffleMode();
				Playlist p = Audio442481_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Audio442481.this.playlist = p;
					Audio442481.this.playlist.repeatMode = repeatMode;
					Audio442481.this.playlist.shuffleMode = shuffleMode;
					Audio442481.this.syncServicePlaylist(Audio442481.this.playlist);
					Audio442481.this.refreshAdapter();
					Audio442481.this.updateShuffleIndicator(Audio442481.this.getShuffleMode());
					Audio442481.this.updateRepeatIndicator(Audio442481.this.getRepeatMode());
					if (samePlaylist) {
						Audio442481.this.audioService.setPlaylist(Audio442481.this.playlist);
						Audio442481.this.audioService.startIndex = 0;
					}
				}
				Audio442481.this.hideRefreshProgress();
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
				// refresh spinner, since only expansion shows it.
				s = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio442481.this.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
		public PlaylistManagerReceiver() { super(); }
	}
	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
			}
		}
		public SetRingtoneReceiver() { super(); }
	}

	/**
	 * Yields "audio_event": "Audio" lower-cased plus the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not looked up yet; onCreate fills it from ColorUtils, and the share actions use the
	 * label as fallback text.
	 */
	int labelResId = -1;
	/**
	 * Carry a sound request across the permission dialog, the system settings screen and the
	 * permission result: type 1 is ringtone, 2 notification, 3 alarm, and -1 means none pending.
	 * Every outcome resets both to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private View trackInfoView;
	int trackInfoScrollY;
	private Toast toast = null;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	/**
	 * ARGB colours for the control icons; applyToolbarTheme replaces both, and the indicators use
	 * accentIconColor for their off state.
	 */
	private int iconColor = 0xDFFFFFFF, accentIconColor = 0xDFFFFFFF;
	/**
	 * serviceStarted blocks a second bind while the first connection is still pending; both flags
	 * are cleared in onStop after unbinding.
	 */
	private boolean serviceBound = false, serviceStarted = false;
	private AudioService audioService;
	private boolean ringtoneEnabled = true, notificationEnabled = true,
		alarmEnabled = true, shareEnabled = true, shareInActionBar = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private boolean blinkVisible = false;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. refreshAdapter or
	 * onServiceConnected consumes it once, whichever runs with both playlist and service present.
	 */
	private int autoPlayIndex = -1;
	private boolean pendingAutoPlay;

	private int toolbarColor;
	private SeekBar progressBar;
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * Live-stream URL that onPrepareDialog does not fetch metadata for again; isNewHtml compares
	 * against it, and it is kept in the saved instance state. Volatile makes a write on one thread
	 * visible to the others.
	 */
	volatile String lastBadHtml;
	private ImageButton playButton, pauseButton;
	private TextView titleView, currentTimeView, totalTimeView;
	/**
	 * Mirrors the title text even when the title view is missing, and is saved and restored with
	 * the instance state.
	 */
	private String statusText;
	/**
	 * True when the resource arrays describe a playlist to expand; it decides between loading and
	 * building in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean cacheServiceBound;

	private Playlist playlist;
	private CacheBinding cacheHolder;
	private AudioCacheService audioCacheService;
	private MenuItem refreshMenuItem;
	/**
	 * refreshProgressActive records a spinner request made before the refresh menu item existed,
	 * and onCreateOptionsMenu replays it; needRefreshAction decides whether that menu item is kept
	 * at all.
	 */
	private boolean refreshProgressActive, needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * While playback is paused the timer runs this callback, which flips the elapsed-time view
	 * between visible and invisible on each call; stopBlink leaves it visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (Audio442481.this.currentTimeView != null) {
				Audio442481.this.currentTimeView.setVisibility((Audio442481.this.blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				Audio442481.this.blinkVisible = !Audio442481.this.blinkVisible;
			}
		}
	});

	/**
	 * -1 means no swatch colour: the icon colour then comes from the toolbar theme's text colour,
	 * and stays as it was when the theme attribute is missing. The accent colour is the theme's
	 * secondary text colour derived from iconColor, or iconColor itself without a theme. Playback
	 * controls and times get iconColor; shuffle and repeat indicators get the accent colour.
	 */
	private void applyToolbarTheme(int actionBarColor) {
		if (actionBarColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				actionBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.iconColor = actionBarColor;
			}
		}
		else
			this.iconColor = actionBarColor;
		accentIconColor = iconColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(iconColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(iconColor);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(iconColor);
	}
	/**
	 * Stores the request first, because the dialog callbacks and onRequestPermissionsResult read
	 * it later. requestType doubles as the permission request code, so cases 1 to 3 in
	 * onRequestPermissionsResult match these types. With permission already granted the sound is
	 * set at once and the pending request cleared.
	 */
	private void applyWithStoragePermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The explanation dialog's OK asks for the permission with the pending type as
				// request code; Cancel, any other button or dismissing the dialog drops the
				// request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio442481.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio442481.this.pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
		}
		else {
			switch (requestType) {
			case 1:
				// set as ringtone
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				// set as notification
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// set as alarm
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Used when the app may not change system settings. OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult continues with the storage step;
	 * Cancel or dismissal drops the request.
	 */
	private void applyWithWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.jalvomex.nadadering.mobilelegends"));
						Audio442481.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	/**
	 * Before API 23 there is no runtime check for writing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
	}
	/**
	 * Builds the share text for a track: the title, any of artist, album and year in parentheses,
	 * and the URI when it is a web address. For example title "Intro", artist "Band" and album
	 * "Live" give "Intro (Band, Live)". Without a title only the URI is used, and with neither an
	 * empty string is formatted into listening_to.
	 */
	private String describeItem(AudioItem theItem) {
		String s = "";
		if ((theItem != null) && (theItem.title != null) && (theItem.title.length() > 0)) {
			String metadata = "";
			String text = theItem.title;
			String artist = theItem.artist;
			String album = theItem.album;
			String year = theItem.year;
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				metadata += " (";
				if (hasArtist) {
					metadata += artist;
					if (hasAlbum)
						metadata += ", " + album;
					if (hasYear)
						metadata += ", " + year;
				}
				else if (hasAlbum) {
					metadata += album;
					if (hasYear)
						metadata += ", " + year;
				}
				else if (hasYear)
					metadata += year;
				// metadata already starts with " (", so only the closing bracket is added here.
				text += metadata + ')';
			}
			// The title is non-empty on this path, so the separating space is always added before
			// the URI.
			if (theItem.hasWebUri()) {
				if (text.length() > 0)
					text += ' ';
				text += theItem.uri;
			}
			s = text;
		}
		else if ((theItem != null) && (theItem.uri != null) && (theItem.uri.length() > 0))
			s = theItem.uri;
		return getString(R.string.listening_to, s);
	}
	/**
	 * Sets a placeholder playlist carrying the current shuffle and repeat modes as the manager's
	 * current playlist, then starts EXPAND with the resource array ids; the manager saves after
	 * expanding. The refresh spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio442481_PlaylistManager.class);
		Playlist.PlaylistExpander mpe = new Playlist.PlaylistExpander(this);
		mpe.path = "Audio442481/playlist_867437_245788_442481";
		mpe.source = Playlist.PlaylistSource.AUTOMATIC;
		mpe.shuffleMode = getShuffleMode();
		mpe.repeatMode = getRepeatMode();
		mpe.ownerClassName = getClass().getName();
		Audio442481_PlaylistManager.setCurrentPlaylist(mpe.build());
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442481_track_files);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442481_track_titles);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442481_track_descriptions);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442481_track_types);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442481_playlist.json");
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	/**
	 * False for null and for the stored URL, so a stream whose fetch failed is not fetched again.
	 */
	private boolean isNewHtml(String s) {
		return (s != null) && !s.equals(lastBadHtml);
	}
	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * maxAge is in milliseconds; callers pass one day or 0.
	 */
	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver handles.
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.action.LOAD",
			null, this, Audio442481_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442481_playlist.json");
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio442481_activity_title);
	}
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	protected boolean getHandleCustomWindowColor() { return false; }
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list scroll position uses
	 * getPreferences, a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * The stored default is OFF, so the fallbacks to the playlist or the service run only when
	 * getPrefs returns null. A stored string that names no RepeatMode constant makes valueOf
	 * throw.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode mode = null;
		if (prefs != null)
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}
	/**
	 * Same pattern as getRepeatMode with SEQUENTIAL as default; the fallbacks run only without
	 * preferences.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode mode = null;
		if (prefs != null)
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	protected boolean isDetailActivity() { return false; }
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	protected boolean isToolbarEnabled() { return true; }
	/**
	 * Request 50 returns from the write-settings screen. If writing is now allowed and a request
	 * is pending, it moves on to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
					applyWithStoragePermission(pendingRequestType, pendingTrackIndex);
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void onBackPressed() {
		super.onBackPressed();
	}
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		// Play hands this playlist to the service and starts at the playlist's current index, or 0
		// without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and Next go through the service when it holds this playlist; otherwise they
			// only move this list's cursor and redraw the rows.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and shows a toast naming the new state.
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				mode = ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each change.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				mode = RepeatMode.ONE_TRACK;
				setRepeatMode(mode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				mode = RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				mode = RepeatMode.OFF;
				setRepeatMode(mode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index, groupId;
		boolean tracked = false;
		// The item id is the track index set in onCreateContextMenu; -1 marks entries that are not
		// per-track and are left to the superclass.
		index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		groupId = item.getGroupId();
		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				// Sound settings go straight to the storage permission step when system settings
				// may be written; otherwise the write-settings step runs first and continues from
				// onActivityResult.
				if (canWriteSettings())
					applyWithStoragePermission(1, index);
				else
					applyWithWriteSettingsPermission(1, index);
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					applyWithStoragePermission(2, index);
				else
					applyWithWriteSettingsPermission(2, index);
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					applyWithStoragePermission(3, index);
				else
					applyWithWriteSettingsPermission(3, index);
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String shareText = describeItem(audioItem);
						// When describing the item yields nothing, the share text names the app
						// label instead.
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLive();
					// pendingItem tells onPrepareDialog which track to fetch info for; dialog 3 is
					// the progress dialog that starts that fetch.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
					// Builds a PLAY intent for the service, wrapped in a PendingIntent so it can
					// run once the download finishes. Fresh request codes from IdGenerator keep
					// each PendingIntent distinct. A pending LOAD intent is attached as well, so
					// the saved playlist can be loaded from that intent.
					int requestCode = IdGenerator.next();
					Playlist p = playlist;
					String s = audioItem.title;
					Intent intentToPlay = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
						null, this, AudioService.class);
					intentToPlay.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
					intentToPlay.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
					if (p != null)
						intentToPlay.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", p.id);
					intentToPlay.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
						Audio442481_PlaylistManager.getActionPrefix());
					if ((s != null) && !s.isEmpty())
						intentToPlay.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", s);
					Intent playlistLoadIntent = Audio442481_PlaylistManager.buildLoadIntent(this, "Audio442481_playlist.json");
					intentToPlay.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
					PendingIntent play = PendingIntent.getService(this, requestCode, intentToPlay, 0);
					if (play != null) {
						// With the cache service bound it downloads directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY set starts the service and carries the play intent.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false, true, play);
						else {
							Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", play);
							startService(intent);
						}
						tracked = true;
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
					// Queues the download without playing; when unbound, the same request goes as
					// a DOWNLOAD intent with AUTOPLAY false.
					if (audioCacheService != null)
						audioCacheService.queueDownload(audioItem.uri);
					else {
						Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;
		case 14:
		case 15:
			playTrackAt(index);
			tracked = true;
			break;
		case 16:
			// Pause and stop act only when the row is the service's current track on this same
			// playlist; auto-play is turned off first.
			if ((audioService != null) && (playlist != null)) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (sameList && playlist.isCurrentIndex(index)) {
					AudioService as = audioService;
					as.startIndex = 0;
					as.setAutoPlay(false);
					Intent intent = new Intent(as.getPauseAction(), null, this, as.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null)) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (sameList && playlist.isCurrentIndex(index)) {
					AudioService as = audioService;
					as.startIndex = 0;
					as.setAutoPlay(false);
					Intent intent = new Intent(as.getStopAction(), null, this, as.getClass());
					startService(intent);
				}
			}
			break;
		// Rewind: for the current track the player seeks to 0; for any track the cache service's
		// int value for its URI is reset to 0. The list is redrawn only when something changed.
		case 18:
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (sameList && playlist.isCurrentIndex(index)) {
					AudioService as = audioService;
					as.startIndex = 0;
					as.setAutoPlay(false);
					as.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setIntValue(playlist.getUri(index), 0);
					changed = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setIntValue(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null)
						audioCacheService.deleteFromCache(audioItem.uri);
					else {
						// When the cache service is not bound, deletion is requested through a
						// DELETE intent instead.
						Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		if (tracked) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}
	/**
	 * Builds the screen: inflates the controls, wires the buttons, creates the list, restores
	 * saved state and then either requests or builds the playlist.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio442481_activity_title);
		ViewStub controls_vs = (ViewStub) findViewById(R.id.music_controls);
		if (controls_vs != null) {
			controls_vs.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout, which
			// onToolbarSwatchReady later looks up.
			controls_vs.setInflatedId(View.NO_ID);
			if (controls_vs.inflate() == null)
				controls_vs.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelResId == -1)
			labelResId = ColorUtils.getLabelResId(this);
		boolean gettingTrackInfo = false;
		// Restores track-info dialog state, the title and the refresh flags after recreation; a
		// saved pendingItem means a track info fetch was still running.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh launch, so recreating the screen does not restart
		// playback.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the manager is not already loading or expanding, an expandable playlist is loaded
		// from storage and any other is built at once from the resource arrays. When it is busy,
		// no new request is sent and the running one's broadcast delivers the list; the spinner
		// shows if it is expanding.
		if (!Audio442481_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio442481_track_types, R.array.Audio442481_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day. While track info was showing or being fetched, 0 is passed instead.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				Playlist.PlaylistExpander mpe = new Playlist.PlaylistExpander(this);
				mpe.path = "Audio442481/playlist_867437_245788_442481";
				mpe = mpe.fromResources(this, R.array.Audio442481_track_files, R.array.Audio442481_track_titles,
					R.array.Audio442481_track_descriptions, R.array.Audio442481_track_types);
				mpe.source = Playlist.PlaylistSource.AUTOMATIC;
				mpe.shuffleMode = getShuffleMode();
				mpe.repeatMode = getRepeatMode();
				mpe.ownerClassName = getClass().getName();
				playlist = mpe.build();
				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio442481_track_types, R.array.Audio442481_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio442481_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		applyToolbarTheme(-1);
	}
	/**
	 * Dialog 2 shows track info filled by onPrepareDialog; dialog 3 is the indeterminate progress
	 * shown while that info is fetched.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;

		switch (id) {
		case 2:
			LayoutInflater mInflater = LayoutInflater.from(this);
			trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
		case 3:
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running info task and drops the
					// pending item, so a late result is not tied to this request.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}
	/**
	 * The refresh item exists only for expandable playlists. If a spinner request arrived before
	 * the menu existed it is replayed now that refreshMenuItem is known.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Share is forced into the action bar with its icon when shareInActionBar is set;
				// otherwise it is removed.
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive)
				showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * ok false passes the item on to the superclass; the shuffle items do this on purpose after
	 * applying the mode.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		switch (item.getItemId()) {
		case R.id.refresh: {
			// The scroll position is saved before expanding, so refreshAdapter can scroll back
			// once the new list arrives.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			ok = false; // allow to fall to super's handler
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			ok = false; // allow to fall to super's handler
			break;
		case R.id.repeat_mode_off:
			// Repeat choices apply only with a playlist; without one the item goes to the
			// superclass.
			if (playlist != null)
				setRepeatMode(RepeatMode.OFF, null);
			else
				ok = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			else
				ok = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			else
				ok = false;
			break;
		case R.id.goto_current_track:
			// Scrolls to the current track only when the service is on this playlist and not
			// stopped; otherwise a toast says there is no current track.
			if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
				break;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.share: {
			String s = "";
			// A prepared player shares its now-playing text plus any web URI. Otherwise the
			// playlist's current item is described, and if that yields nothing the app label is
			// used.
			if ((audioService != null) && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
					!nowPlaying.equals(getString(R.string.no_track)))
					s = getString(R.string.listening_to, nowPlaying);
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.hasWebUri()) {
					if (s.length() > 0)
						s += ' ';
					s += audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem audioItem = playlist.getCurrentItem();
				s = describeItem(audioItem);
			}
			if (s.length() == 0)
				s = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, s);
			startActivity(intent);
			break;
		}
		default:
			ok = false;
			break;
		}
		if (!ok && !super.onOptionsItemSelected(item))
			return false;
		return true;
	}
	protected void onPause() {
		super.onPause();
		// Saves scroll position and player state on every pause.
		savePlaylistState();
		configChanging = false;
	}
	/**
	 * For dialog 2 each optional field shows its heading, divider and text only when non-empty; an
	 * empty title shows track_has_no_title.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView view;
		View textView, lineView;

		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && (trackInfoView != null)) {
				view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null)
					view.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
						trackInfoTitle : this.getString(R.string.track_has_no_title));
				textView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				textView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				textView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				textView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
				textView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the new text is laid out,
						// restoring the position saved in onSaveInstanceState.
						if (scrollView != null)
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, Audio442481.this.trackInfoScrollY);
								}
							});
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (view != null)
						view.setVisibility(View.GONE);
				}
			}
			break;
		// Starts one of three info tasks. A live stream uses MetadataFetchTask, skipped when its
		// URL failed before. An asset uses AssetInfoTask on the asset file. Anything else uses
		// StreamInfoTask. Every path ends in showTrackInfo or in removing dialog 3.
		case 3: {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio442481$16(this, item));
						currentTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingItem = item;
				TrackInfoCallback listener = new Audio442481$17(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					currentTask = task;
					try {
						String fileName = item.uri;
						// The asset path is prefixed with the playlist folder when one is set:
						// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = ((folder != null) && !"".equals(folder)) ?
							folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null)
							handler.post(new Audio442481$18(this, item));
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				currentTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			if (handler != null)
				handler.post(new Audio442481$19(this));
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null) {
				MenuItem shuffleItem = submenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu subMenu = repeat.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Codes 1 to 3 are the sound types from applyWithStoragePermission; other codes go to the
	 * superclass. The pending request is cleared after any result, granted or not.
	 */
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Depending on the manager's last recorded status, an expanded playlist is expanded again and
	 * a saved one is reloaded with a one-day maximum age.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio442481_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Set while the activity retains state for a configuration change and cleared again in
	 * onPause.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		Object o = null;
		configChanging = true;
		o = super.onRetainCustomNonConfigurationInstance();
		return o;
	}
	/**
	 * The dialog scroll position is captured only while track info is showing; otherwise the last
	 * stored value is kept.
	 */
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (pendingItem != null)
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}
	/**
	 * Moves the cursor, then plays only if the adapter has an item at that position and the
	 * service is bound. Setting titleView to null makes refreshControls fetch the title again,
	 * since it checks for a null view. Without a binding, the play intent is also used to bind the
	 * service.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshControls();
		}
	}
	// Hands the freshly loaded playlist to the service, keeping the current track position where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Runs only with a service and a list. When the service's list does not match the new one
		// but is the same playlist, the service's playing track is located in the new list. A
		// service list that is another playlist entirely makes this return without handing
		// anything over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist))
						return;
					int index = current.getCurrentIndex();
					// The service's playing item is located in the new list, first by item and
					// then by URL. If neither is found the index stays -1, isValidIndex rejects it,
					// and the new list keeps its own cursor.
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the player's state, which savePlaylistState later
				// stores.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync() {
		// A new task is made on each call and replaces the reference, so onStop cancels only the
		// most recent one.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}
	/**
	 * Creates the adapter once and later just swaps its playlist. Then a cache sync starts, the
	 * saved scroll position is restored, and any requested auto-play runs.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		RecyclerView.Adapter adapterGeneric = recyclerView.getAdapter();
		PlaylistAdapter adapter;
		if (adapterGeneric == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442481);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = (PlaylistAdapter) adapterGeneric;
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int lastPlayingPosition = 0;
			lastPlayingPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(lastPlayingPosition);
		}
		if ((playlist != null) && (audioService != null)) {
			// The auto-play index plays only when the service is stopped, or paused on another
			// playlist; it is consumed either way. pendingAutoPlay plays the first track under the
			// same rule.
			if (autoPlayIndex >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !same))
					playTrackAt(autoPlayIndex);
				autoPlayIndex = -1;
			}
			else if (pendingAutoPlay) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !same))
					playTrackAt(0);
			}
			pendingAutoPlay = false;
		}
	}
	/**
	 * Looks up the seek bar each time because onStop sets it to null. When the service is not on
	 * this playlist every control is reset and the title reads no_track.
	 */
	private void refreshControls() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if ((audioService == null) || !isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(this.getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				progressBar.setEnabled(true);
				// Only a prepared player has a duration and position; a position or duration of -1
				// shows "0:00".
				if (audioService.isPrepared()) {
					progressBar.setMax(audioService.getDuration());
					if ((titleView == null) || (statusText == null) ||
						statusText.equals(this.getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getCurrentPosition();
					String timeText = "0:00";
					if (pos != -1) {
						progressBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					}
					else
						progressBar.setProgress(0);
					setCurrentTimeText(timeText);
					int dur = audioService.getDuration();
					timeText = "0:00";
					if (dur != -1)
						timeText = TimeFormatter.format(dur);
					setTotalTimeText(timeText);
					// Starts the updater only while playing; it reposts itself every second until
					// playback stops.
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				}
				else
					progressBar.setProgress(0);
				// Only user drags seek, and only when the service is on this playlist; the elapsed
				// time follows the thumb in any case.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							Audio442481.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	/**
	 * On connection the controls are refreshed and the two playlists reconciled. If the service
	 * already holds this playlist, its instance is adopted so the screen and the player share one
	 * list and cursor; a service with no or an empty list is given this one.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder boundService) {
			Audio442481.this.audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
			Audio442481.this.serviceBound = true;
			Audio442481.this.refreshControls();
			if ((Audio442481.this.audioService != null) && Audio442481.this.isPlayingCurrentPlaylist() &&
				(Audio442481.this.audioService.getState() == AudioService.PlaybackState.Paused))
				Audio442481.this.startBlink();
			if ((Audio442481.this.playlist != null) && (Audio442481.this.audioService != null)) {
				// what AudioService is currently set to play
				Playlist p = Audio442481.this.audioService.getPlaylist();
				if ((p != null) && (p.size() != 0)) {
					if (Audio442481.this.playlist.isSameAs(p)) {
						Audio442481.this.playlist = p;
						Audio442481.this.audioService.startIndex = 0;
						Audio442481.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio442481.this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else {
					Audio442481.this.audioService.setPlaylist(Audio442481.this.playlist);
					Audio442481.this.audioService.startIndex = 0;
					Audio442481.this.audioService.setAutoPlay(false);
				}
				// As in refreshAdapter, the requested auto-play starts only when the service is
				// stopped, or paused on another playlist.
				if (autoPlayIndex >= 0) {
					boolean same = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !same))
						playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					// Unlike the auto-play index, pendingAutoPlay here plays the first track
					// without checking the player state.
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			Audio442481.this.updateShuffleIndicator(Audio442481.this.getShuffleMode());
			Audio442481.this.updateRepeatIndicator(Audio442481.this.getRepeatMode());
		}
		public final void onServiceDisconnected(ComponentName name) {
			Audio442481.this.serviceBound = false;
		}
	};
	/**
	 * Loads the shared cache file, merges this screen's own cache file into it, then syncs the
	 * rows with it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder boundService) {
			Audio442481.this.audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
			Audio442481.this.cacheServiceBound = true;
			Audio442481.this.audioCacheService.useCache("audio_cache.dat");
			Audio442481.this.audioCacheService.mergeCache("Audio442481_cache.dat");
			Audio442481.this.startCacheSync();
		}
		public final void onServiceDisconnected(ComponentName name) {
			Audio442481.this.cacheServiceBound = false;
			Audio442481.this.cacheHolder = null;
		}
	};
	/**
	 * Pushes the position to the seek bar and elapsed time, and reschedules itself one second
	 * later while the service is still playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (Audio442481.this.audioService != null) {
				int pos;
				if (Audio442481.this.progressBar != null) {
					pos = Audio442481.this.audioService.getCurrentPosition();
					if (pos != -1) {
						Audio442481.this.progressBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						Audio442481.this.progressBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (Audio442481.this.audioService.isPlaying())
						Audio442481.this.progressBar.postDelayed(Audio442481.this.progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Stores the first fully visible row (0 when none is), the player state and the current track
	 * index; commit writes synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	 * The manager reads the list through its static current playlist, so that must be set before
	 * the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.action.SAVE",
			null, this, Audio442481_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442481_playlist.json");
		Audio442481_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Needs mounted external storage and a valid index. Live streams cannot be set, and a ringtone
	 * cannot be set on a device without telephony; otherwise SetRingtoneService gets the item, its
	 * folder and the sound type.
	 */
	private void setAsSound(int index, int ringtoneType) {
		boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState());
		if (storageAvailable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}
	/**
	 * Defaults to true when no TelephonyManager is available; only a phone type of NONE reports
	 * false.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				telephony = false;
		}
		return telephony;
	}
	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		}
		return getString(resourceId);
	}
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}
	/**
	 * Applies the mode to the service, the playlist and the indicator, stores it, and shows the
	 * message when one is given.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}
	/**
	 * SEQUENTIAL only changes the mode; it does not reorder a list that was shuffled before.
	 */
	private void setShuffleMode(ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The activity's list was shuffled just above. The service's list is shuffled separately
		// only when it does not have the same order, so one order is never shuffled twice.
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean same = (playlist != null) ? !p.hasSameOrder(playlist) : true;
				if (same)
					p.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0))
			showToast(msg);
	}
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}
	/**
	 * statusText is updated even when no title view exists, so the text survives until the view
	 * can show it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Reads the player type, binds both services once per start, and registers the three receivers
	 * that onStop removes.
	 */
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceStarted) {
				serviceStarted = true;
				Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		refreshControls();
	}
	protected void onStop() {
		super.onStop();
		// onServiceConnected starts the blink again when the screen comes back paused.
		stopBlink();
		// Saves only expandable playlists and only when the manager is not already saving or
		// expanding.
		if (playlistExpandable &&
			!Audio442481_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		// Views are looked up again on the next start, since the references are cleared here.
		titleView = null;
		progressBar = null;
		hideRefreshProgress();
	}
	/**
	 * The status bar colour paints the control strip; the action bar colour feeds the icon
	 * colours.
	 */
	protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(actionBarColor);
	}
	protected void onUserLeaveHint() {
	}
	/**
	 * The same listener serves OK and Cancel and tells them apart by the button code it receives.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
			new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).
			setPositiveButton(android.R.string.ok, buttonListener).
			setNegativeButton(android.R.string.cancel, buttonListener).
			setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * With the refresh item present its action view is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		}
		else
			refreshProgressActive = true;
	}
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}
	/**
	 * Reuses one Toast so quick toggles replace the text rather than queueing new toasts.
	 */
	private void showToast(String s) {
		if ((s != null) && (s.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}
	/**
	 * Called when an info task finishes. Task state is cleared at once, and the dialog work is
	 * posted to the handler. Metadata other than the object TrackMetadata.empty() returns adds the
	 * song title after a blank line and a block of station figures; artist, album and year are
	 * always emptied.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata mdIn) {
		currentTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					TrackMetadata md = mdIn;
					if ((md != null) && (md != TrackMetadata.empty())) {
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = (md.getSongTitle().length() > 0) ?
							item.title + lineSep + lineSep + md.getSongTitle() : item.title;
						trackInfoShoutcast =
							getString((md.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
							getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners, md.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners, md.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate, md.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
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
	/**
	 * Started when playback is paused; stopBlink is its counterpart.
	 */
	private void startBlink() {
		if (progressBlinker != null)
			progressBlinker.start();
	}
	/**
	 * Does nothing until the elapsed-time view has been found; otherwise it stops the timer and
	 * leaves the view visible.
	 */
	void stopBlink() {
		if ((progressBlinker != null) && (currentTimeView != null)) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Exactly one of the two buttons is visible: pause only when playing this playlist, play in
	 * every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean paused;
		if (isPlaying && isPlayingCurrentPlaylist())
			paused = false;
		else
			paused = true;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (paused)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (paused)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * OFF and unknown modes show the plain icon in the accent colour; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in iconColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color = -1;
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentIconColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = iconColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = iconColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentIconColor;
				break;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * SHUFFLE keeps the current drawable and only recolours it with iconColor; other modes reset
	 * the icon to the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
}
