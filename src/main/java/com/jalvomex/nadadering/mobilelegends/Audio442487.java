/*
 * An audio player screen that shows a playlist in a RecyclerView with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through AudioService and downloads through
 * AudioCacheService. Both services are bound in onStart and unbound in onStop, and the activity
 * listens for local broadcasts from the player, the playlist manager and the ringtone service
 * while started. A playlist built from the track resource arrays is shown at once. An expandable
 * one goes through Audio442487_PlaylistManager: a LOAD request, then EXPAND if no saved copy is
 * usable, with each result arriving as a broadcast that replaces the playlist field and is pushed
 * to the service. The fields playlist, audioService and audioCacheService are filled
 * asynchronously and read by nearly every method, so most paths test them for null first.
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

import com.jalvomex.nadadering.mobilelegends.AudioService.PlaybackState;
import com.jalvomex.nadadering.mobilelegends.CacheItem.CacheState;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistExpander;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistSource;
import com.jalvomex.nadadering.mobilelegends.Playlist.RepeatMode;
import com.jalvomex.nadadering.mobilelegends.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener handed to PlaylistAdapter.
 */
public class Audio442487 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
	{
	/**
	 * The MENU_* values are used as the group id of each context menu entry, while the item id
	 * carries the track position. The first three also serve as permission request codes, and
	 * checkPermissionAndSetSound switches on the literals 1, 2 and 3, so those must stay equal to
	 * these constants.
	 */
	private static final int MENU_SET_AS_RINGTONE = 1;
	private static final int MENU_SET_AS_NOTIFICATION = 2;
	private static final int MENU_SET_AS_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_INFO = 6;
	private static final int MENU_START_DOWNLOAD_AUTOPLAY = 11;
	private static final int MENU_START_DOWNLOAD_NO_AUTOPLAY = 12;
	private static final int MENU_CLEAR_FILE = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REFILL = 18;
	private static final int MENU_DELETE_FROM_DEVICE = 19;

	private static boolean audioEnabled = true;

	/**
	 * Shared by every instance and consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from ColorUtils, and the share paths use it for
	 * the fallback label.
	 */
	int appLabelId = -1;

	private int toolbarColor;
	private String statusText;

	/**
	 * The sound type and track chosen from the context menu, held across the write-settings
	 * screen, the rationale dialog and the permission request. -1 in either means nothing is
	 * pending, and every outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Reloaded from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The most recently started sync task; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info dialog state
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in the bundle so a recreated dialog scrolls
	 * back to the same place.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while a fetch is running and is saved
	 * in the bundle, so a recreated activity knows a fetch was under way and restores it.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * When a live item's URI equals this value, the metadata fetch is skipped and empty metadata
	 * is shown instead. It is saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager. It decides whether onStop saves the
	 * playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, track 0 is played once the playlist and the service are both available; it is
	 * cleared after use.
	 */
	private boolean autoPlayPending;

	/**
	 * Set while the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;


	/**
	 * The refresh action item, null until the options menu is built or when refresh is not
	 * offered.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to animate refresh made before refreshItem existed, so onCreateOptionsMenu
	 * can replay it. It is also saved in the bundle.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh action stays in the options menu.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is open; onPrepareDialog fills the dialog only when it is
	 * set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private CacheBinding pendingHelper;

	/**
	 * These view references are looked up lazily and set to null in onStop, so the setters look
	 * them up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A single Toast is reused, so a second message replaces the text on screen instead of queuing
	 * behind the first.
	 */
	private Toast toast = null;

	// Theme colors
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is true once the player service is connected, and serviceBinding is true while
	 * a bind is in flight. onStart binds only when both are false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context menu entries are added and which menu choices are honoured.
	 */
	private boolean toneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on every blinker tick so that the elapsed-time label alternates between shown and
	 * hidden.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so posted
	 * runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Recorded once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 when there is none. It is
	 * cleared as soon as it has been acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Flashes the elapsed-time label while playback is paused. It is started on Paused and stopped
	 * on every other state and in onStop.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
		{
		@Override
		public void run()
			{
			onTitleBlinkerRun();
			}
		});

	/**
	 * Formats an item as the listening_to string. With title "Song", album "Best" and year "2001"
	 * and no artist, the text becomes "Song (Best, 2001)". A web URI is then appended after a
	 * space. An item without a title uses its URI alone, and a null item formats an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
		{
		String nowPlayingText = "";

		if (item != null)
			{
			String title = item.title;
			if (title != null && title.length() > 0)
				{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part is added only when at least one of album, artist and year
				// is non-empty.
				if (hasAlbum || hasArtist || hasYear)
					{
					title += " (";
					// Tracks whether anything has been written inside the parentheses, so a comma
					// separator is placed only between two present parts.
					boolean haveStrings = false;
					if (hasAlbum)
						{
						title += album;
						haveStrings = true;
						}
					if (hasArtist)
						{
						if (haveStrings)
							{
							title += ", ";
							}
						title += artist;
						haveStrings = true;
						}
					if (hasYear)
						{
						if (haveStrings)
							{
							title += ", ";
							}
						title += year;
						}
					title += ")";
					}
				// Only items with a web URI show the address; other URIs are left out of the text.
				if (item.hasWebUri())
					{
					if (title.length() > 0)
						{
						title += " ";
						}
					title += item.uri;
					}
				nowPlayingText = title;
				}
			else
				{
				// Without a title, no album, artist or year is used and only the URI is shown.
				title = item.uri;
				if (title != null && title.length() > 0)
					{
					nowPlayingText = item.uri;
					}
				}
			}

		return getString(R.string.listening_to, nowPlayingText);
		}


	/**
	 * Each tick applies the current flag and then inverts it, so successive ticks show and hide
	 * the label in turn.
	 */
	private void onTitleBlinkerRun()
		{
		if (currentTimeView != null)
			{
			currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
			titleBlinkVisible = !titleBlinkVisible;
			}
		}

	private void startTitleBlink()
		{
		if (titleBlinker != null)
			{
			titleBlinker.start();
			}
		}

	/**
	 * Besides stopping the timer, it forces the label visible so that a blink cannot leave it
	 * hidden. Nothing happens while the view has not been found.
	 */
	void stopTitleBlink()
		{
		if (titleBlinker != null && currentTimeView != null)
			{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		}

	/**
	 * Looks the label up on first use; when the layout has no such view, the call does nothing.
	 */
	private void setCurrentTime(String currentTime)
		{
		if (currentTimeView == null)
			{
			currentTimeView = (TextView)findViewById(R.id.time_current);
			}
		if (currentTimeView != null)
			{
			currentTimeView.setText(currentTime);
			}
		}

	private void setTotalTime(String totalTime)
		{
		if (totalTimeView == null)
			{
			totalTimeView = (TextView)findViewById(R.id.time_total);
			}
		if (totalTimeView != null)
			{
			totalTimeView.setText(totalTime);
			}
		}

	/**
	 * statusText is stored even when the view is missing. Other methods compare it with the
	 * no_track string, and it is saved in the bundle.
	 */
	private void setTrackTitle(String title)
		{
		statusText = title;

		if (trackTitleView == null)
			{
			trackTitleView = (TextView)findViewById(R.id.track_title);
			}
		if (trackTitleView != null)
			{
			trackTitleView.setText(title);
			}
		}


	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName()
		{
        return "Audio".toLowerCase() + "_event";
		}

	/**
	 * Builds a PlaylistExpander with the stored shuffle and repeat modes and publishes the result
	 * through the manager's static slot before the EXPAND request is sent. The request also
	 * carries the resource ids of the track arrays. The outcome arrives as PLAYLIST_EXPANDED or
	 * ERROR in PlaylistManagerReceiver, both of which stop the refresh animation started here.
	 */
	private void expandPlaylist()
		{
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442487_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio442487/playlist_867437_245788_442487";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio442487_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442487_track_files);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442487_track_titles);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442487_track_descriptions);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442487_track_types);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442487_playlist.json");
		// Asks the manager to write the expanded list to the same JSON file that
		// loadPlaylistIfStale reads, which is why the EXPANDED handler does not call savePlaylist.
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
		}

	/**
	 * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync()
		{
		// The activity must be set before execute, because doInBackground reads every field
		// through it.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
		}

	/**
	 * Attaches a PlaylistAdapter on the first call and swaps in the current playlist on later
	 * ones. It then starts a cache sync and scrolls to the position that savePlaybackState stored,
	 * and finally handles a pending auto-play.
	 */
	private void refreshList()
		{

		// Returns early when onCreate has not yet assigned the view.
		if (recyclerView == null)
			{
			return;
			}
		if (recyclerView.getAdapter() == null)
			{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442487);
			recyclerView.setAdapter(adapter);
			}
		else
			{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				{
				adapter.setPlaylist(playlist);
				}
			}
		startCacheSync();
		// The "listIndex" value is written by savePlaybackState. Its default of 0 scrolls a first
		// launch to the top.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
			{
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				{
				layoutManager.scrollToPosition(listPosition);
				}
			}
		if (playlist != null && audioService != null)
			{
			// A launch track index takes precedence. It plays only when the service is stopped, or
			// paused on a different list, so a service already playing or paused on this list is
			// left alone. The index is cleared either way.
			if (autoPlayTrack >= 0)
				{
				boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !sameTrack))
					{
					playTrackAt(autoPlayTrack);
					}
				autoPlayTrack = -1;
				}
			else
				{
				// With nothing pending, it returns before the flag is cleared.
				if (!autoPlayPending)
					{
					return;
					}
				boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !sameTrack))
					{
					playTrackAt(0);
					}
				}
			autoPlayPending = false;
			}
		}

	/**
	 * Repeat and shuffle modes live in this named file. List position and player state go to
	 * getPreferences(Context.MODE_PRIVATE) instead.
	 */
	private SharedPreferences getAudioPrefs()
		{
		// The named preferences file can be read by any activity in the app, unlike
		// getPreferences, which is private to this one.
		return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
		}

	/**
	 * The stored name defaults to OFF's name, so the fallbacks below apply only when the
	 * preferences object is null. A stored name that is not a RepeatMode makes valueOf throw.
	 */
	private RepeatMode getRepeatMode()
		{
		RepeatMode mode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			{
			String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(repeatModeName);
			}
		if (mode == null)
			{
			if (playlist != null)
				{
				mode = playlist.repeatMode;
				}
			else if (audioService != null)
				{
				mode = audioService.getRepeatMode();
				}
			else
				{
				mode = RepeatMode.OFF;
				}
			}

		return mode;
		}

	/**
	 * Same scheme as getRepeatMode, using the "PLAYLIST_MODE" key and defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
		{
		ShuffleMode mode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			{
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(shuffleModeName);
			}
		if (mode == null)
			{
			if (playlist != null)
				{
				mode = playlist.shuffleMode;
				}
			else if (audioService != null)
				{
				mode = audioService.getShuffleMode();
				}
			else
				{
				mode = ShuffleMode.SEQUENTIAL;
				}
			}

		return mode;
		}

	/**
	 * Runs on pause and before a refresh. It stores the first completely visible row, or 0 when no
	 * row is fully visible (-1), together with the player state and current index when a playlist
	 * exists. commit writes synchronously.
	 */
	private void savePlaybackState()
		{
		if (layoutManager != null)
			{
			int listIndex;
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				{
				listIndex = 0;
				}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
				{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
					{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
						{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
					editor.commit();
					}
				}
			}

		}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that the item is not live, and that a ringtone is only set on a phone. It
	 * then starts SetRingtoneService with the item, the playlist folder and the type, and each
	 * failed check shows its own toast instead.
	 */
	private void setItemAsSound(int position, int ringtoneType)
		{
		// Check if media is mounted or storage is built-in, if so, try and use it
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			{
			AudioItem item = null;
			if (playlist != null)
				{
				if (playlist.isValidIndex(position))
					{
					item = playlist.getItem(position);
					}
				if (item != null)
					{
					if (item.type.isLive())
						{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						}
					else
						{
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed on devices without a phone radio.
						if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
							{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							}
						else
							{
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
							}
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
			else
				{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
		else
			{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			}
		}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
		{
		if (message != null && message.length() > 0)
			{
			if (toast == null)
				{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}

	/**
	 * Applies the mode to both the activity's playlist and the service's, persists it under
	 * "PLAYLIST_MODE" and updates the indicator. The mode must be non-null, because its name is
	 * stored.
	 */
	private void setPlaylistMode(ShuffleMode mode, String message)
		{
		if (playlist != null)
			{
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE)
				{
				playlist.shuffle();
				}
			}
		Playlist servicePlaylist = null;
		if (audioService != null)
			{
			servicePlaylist = audioService.getPlaylist();
			}
		if (servicePlaylist != null)
			{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				{
				boolean needsShuffle = true;
				if (playlist != null)
					{
					// The service list is shuffled only when its order differs from the freshly
					// shuffled local list, so a list already in that order is not shuffled a
					// second time.
					needsShuffle = !servicePlaylist.hasSameOrder(playlist);
					}
				if (needsShuffle)
					{
					servicePlaylist.shuffle();
					}
				}
			}

		updateShuffleIndicator(mode);

		// Save current mode
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
				}
			}

		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator and persists it
	 * under "REPEAT_MODE". A null or empty message skips the toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
		{
		if (audioService != null)
			{
			audioService.setRepeatMode(mode);
			}
		if (playlist != null)
			{
			playlist.repeatMode = mode;
			}

		updateRepeatIndicator(mode);

		// Save current mode
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
				}
			}

		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}

	/**
	 * Reads the seek bar again each time, because onStop clears the reference. When the service is
	 * not playing this screen's list, everything resets to zero with the no_track title. Otherwise
	 * the bar is sized to the duration once the player is prepared, and a one-second progress poll
	 * starts while it plays.
	 */
	private void refreshPlayerUi()
		{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			{
			if (audioService == null || !isPlayingCurrentPlaylist())
				{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				// Assumes onCreate has already set recyclerView.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			else
				{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
					{
					int totalTime = audioService.getDuration();
					seekBar.setMax(totalTime);
					// The title is replaced only when nothing or the no_track text is showing, so
					// an error or stream text set by a broadcast stays in place.
					if (trackTitleView == null || statusText == null  ||  statusText.equals(getString(R.string.no_track)))
						{
						setTrackTitle(audioService.getNowPlayingText());
						}
					int seekTo = audioService.getCurrentPosition();
					// A position of -1 means unknown and is shown as 0:00.
					if (seekTo != -1)
						{
						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormatter.format(seekTo));
						}
					else
						{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
						}
					if (totalTime != -1)
						{
						setTotalTime(TimeFormatter.format(totalTime));
						}
					else
						{
						setTotalTime("0:00");
						}
					if (audioService.isPlaying())
						{
						seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				else
					{
					seekBar.setProgress(0);
					}
				// A new listener is installed on every refresh. Only user drags act, and the
				// service seeks only while it plays this list, but the time label follows the drag
				// in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
						{

						}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
						{

						}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
						if (fromUser && audioService != null)
							{
							if (isPlayingCurrentPlaylist())
								{
								audioService.seekTo(progress);
								}
							setCurrentTime(TimeFormatter.format(progress));
							}
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
				}
			}
		}

	/**
	 * Asks the manager to load the saved JSON file with the given maximum age. The answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second of these starts expandPlaylist.
	 */
	private void loadPlaylistIfStale(long ageMillis)
		{
		Intent intent =
				new Intent("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.action.LOAD", null, this, Audio442487_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442487_playlist.json");
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
		}

	/**
	 * Publishes the current playlist through the manager's static slot before starting the SAVE
	 * request that reads it.
	 */
	private void savePlaylist()
		{

		Intent intent =
				new Intent("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.action.SAVE", null, this, Audio442487_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442487_playlist.json");
		Audio442487_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

		}

	@Override
	public final void onItemClick(int position)
		{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			{
			return;
			}

		playTrackAt(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        }

	/**
	 * Accepts only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
		{
		int nameResId;
		switch (ringtoneType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		return getString(nameResId);
		}

	private boolean isPlayingCurrentPlaylist()
		{
		// The central test of whether service events and controls apply to this screen: the
		// service must hold a list that isSameAs the local one.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		}

	/**
	 * Marks the position current locally, then takes the item from the adapter. When the adapter
	 * has no item there, nothing is sent. Otherwise the local list is handed to the service and a
	 * play request with TRACK_INDEX is started.
	 */
	private void playTrackAt(int position)
		{
		if (playlist != null)
			{
			playlist.setCurrentIndex(position);
			}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			{
			item = (AudioItem)adapter.getItem(position);
			}
		if (item != null)
			{
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
				startService(intent);
				// Clears the cached title view so the next setTrackTitle looks it up again.
				trackTitleView = null;
				// When the service reference is still held but the connection has dropped, the
				// same play intent is used to bind again, and onServiceConnected refreshes the UI.
				// Otherwise the UI is refreshed at once.
				if (!serviceBound)
					{
					serviceBinding = true;
					bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
					}
				else
					{
					refreshPlayerUi();
					}
				}
			}
		}

	/**
	 * Polls the service position every 1000 ms and reposts itself only while the service is
	 * playing, so the loop ends on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public void run()
			{
			int seekTo;
			if (audioService != null && seekBar != null)
				{
				seekTo = audioService.getCurrentPosition();
				if (seekTo != -1)
					{
					seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.format(seekTo));
					}
				else
					{
					seekBar.setProgress(seekTo);
					setCurrentTime("0:00");
					}
				if (audioService.isPlaying())
					{
					seekBar.postDelayed(progressUpdater, 1000L);
					}
				}

			}
		};

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when the flag is true and the
	 * service is playing this list; a different list playing still shows play.
	 */
	private void updatePlayPauseButtons(boolean isAppPlaying)
		{
		boolean isSystemPlaying = isAppPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if (playButton != null)
			{
			if (isSystemPlaying)
				{
				playButton.setVisibility(View.GONE);
				}
			else
				{
				playButton.setVisibility(View.VISIBLE);
				}
			}

		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			if (isSystemPlaying)
				{
				pauseButton.setVisibility(View.VISIBLE);
				}
			else
				{
				pauseButton.setVisibility(View.GONE);
				}
			}
		}

	/**
	 * SEQUENTIAL restores the shuffle icon with the inactive tint. SHUFFLE keeps the current icon
	 * and switches to the active tint, and any other value gets the inactive tint and returns
	 * early.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
		{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null)
			{
			int tintColor;
			switch (mode)
				{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = inactiveColor;
					break;
				case SHUFFLE:
					tintColor = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}

	/**
	 * ONE_TRACK swaps to the repeat-one icon. ALL_TRACKS uses the plain repeat icon with the
	 * active tint, which tells it apart from OFF. The setColorFilter after the switch decides the
	 * tint that is finally shown.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
		{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null)
			{
			int tintColor;
			switch (mode)
				{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tintColor = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;

				}
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}

	/**
	 * Both indicators are driven by the persisted modes, not by the service.
	 */
	private void updateModeIndicators()
		{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
		}

	/**
	 * PHONE_TYPE_NONE marks a device without a phone radio. This decides whether the ringtone menu
	 * entry appears and whether a ringtone may be set.
	 */
	private boolean isCellularPhone()
		{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			{
			// Assume it is
			return true;
			}
		else
			{
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			}
		}

	private boolean isCachedFilePresent(String fileName)
		{
		// Requires a bound cache service and a non-empty name, then checks the file at the path
		// the service maps the name to. Any missing piece gives false.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
		}

	/**
	 * Stores the pending type and track first, because the dialog, permission and result callbacks
	 * read them later. If storage permission is granted, the sound is set at once. If a rationale
	 * is due, a confirm dialog comes first. Otherwise permission is requested with the type as the
	 * request code, and onRequestPermissionsResult completes the action.
	 */
	private void checkPermissionAndSetSound(final int type, final int trackIndex)
		{
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from pendingRequestCode at click time, so
							// it is the type stored when the dialog opened.
							ActivityCompat.requestPermissions(Audio442487.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

						}
					};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						new DialogInterface.OnCancelListener()
							{
							@Override
							public void onCancel(DialogInterface dialog)
								{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								}
							});
				}
			else
				{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						 new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				}
			}
		else
			{
			// go ahead and try to set sound
			switch (type)
				{
				// These literals equal MENU_SET_AS_RINGTONE, MENU_SET_AS_NOTIFICATION and
				// MENU_SET_AS_ALARM.
				case 1:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
				}
			// The immediate path clears the pending values itself, because no callback follows it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			}
		}

	private boolean canWriteSettings()
		{
		// From API 23, WRITE_SETTINGS is a special permission checked with
		// Settings.System.canWrite; earlier versions grant it at install.
		if (Build.VERSION.SDK_INT >= 23)
			{
			return Settings.System.canWrite(this);
			}
		else
			{
			return true;
			}
		}

	/**
	 * After confirmation, opens the system write-settings screen for this package with request
	 * code 50. onActivityResult picks up code 50 and continues to the storage permission check
	 * with the pending values, so write-settings access is always sought before storage access.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
		{
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
				new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						}
					});
		}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
		{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// OK and Cancel share one listener, which tells them apart by the which value. A back
		// press or a touch outside goes to the cancel listener instead.
		alert.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		AlertDialog dialog = alert.create();
		dialog.show();
		}

	/**
	 * -1 takes the text color of the theme's toolbar_theme, and any other value is used directly.
	 * The inactive color is the secondary text color derived from the active one, or equal to it
	 * when the theme has no toolbar_theme. With -1 and no toolbar_theme, activeColor keeps its
	 * previous value.
	 */
	private void applyToolbarTheme(int toolbarTextColor)
		{
		// If toolbarTextColor == -1, use the theme color
		if (toolbarTextColor == -1)
			{
			int toolbarThemeSelector = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeSelector != 0)
				{
				int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeSelector));
				activeColor = textColor;
				}
			}
		else
			{
			activeColor = toolbarTextColor;
			}

		inactiveColor = activeColor;
		int toolbarThemeSelector = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeSelector != 0)
			{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeSelector), activeColor);
			}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			{
			titleText.setTextColor(activeColor);
			}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			{
			currentTimeText.setTextColor(activeColor);
			}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			{
			totalTimeText.setTextColor(activeColor);
			}
		}




	/**
	 * Ignores every broadcast while the service is playing a different list. Each state change
	 * updates the controls, redraws the rows and starts a cache sync so the rows' playing and
	 * paused marks follow the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
            String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
				{
				if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
					{
					String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
					intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name; valueOf throws for a missing
					// or unknown one.
					PlaybackState audioState = PlaybackState.valueOf(state);
					switch (audioState)
						{
						case Preparing:
							if (audioService != null)
								{
								String statusText = audioService.getNowPlayingText();
								setTrackTitle(statusText);
								}
							// During preparation the pause button is already shown, and the
							// position is reset to zero for the new track.
							updatePlayPauseButtons(true);
							stopTitleBlink();
							if (seekBar != null)
								{
								seekBar.setProgress(0);
								}
							setCurrentTime("0:00");
							break;
						case Stopped:
							if (seekBar == null)
								{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
								}
							if (seekBar != null)
								{
								seekBar.setProgress(0);
								}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopTitleBlink();
							// The title is blanked on stop unless it is the no_track text, which
							// stays visible.
							if (statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
								{
								setTrackTitle("");
								}
							break;
						case Playing:
							refreshPlayerUi();
							updatePlayPauseButtons(true);
							stopTitleBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							// While paused, the elapsed time blinks until the next state change or
							// onStop.
							startTitleBlink();
							break;
						default:
							break;
						}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					startCacheSync();
					}
				else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
					{
					if (seekBar != null)
						{
						int position =
								intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
						}
					}
				else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
					// A missing or empty text shows the no_track string.
					String nowPlayingText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0)
						{
						// Show a stopped status, unless we've been showing the "no track" text
						if (audioService != null && audioService.getState() == PlaybackState.Stopped)
							{
							if (statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
								{
								nowPlayingText = "";
								}
							}
						}
					else
						{
						nowPlayingText = getString(R.string.no_track);
						}
					setTrackTitle(nowPlayingText);
					}
				else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action))
					{
					}
				else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
					{
					// The error text takes the title slot, and refreshPlayerUi will not overwrite
					// it, since it only replaces null or no_track.
					String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						{
						setTrackTitle(errorMessage);
						}
					}
				}
			}
		}



	/**
	 * Takes the service from the binder and refreshes the UI, resuming the blink if it is paused
	 * on this list. It then reconciles playlists and handles any pending auto-play. Disconnection
	 * only clears serviceBound, so the audioService reference stays until onDestroy.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
			{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
				{
				startTitleBlink();
				}

			if (playlist != null && audioService != null)
				{
				// Get the playlist from the service
				Playlist newList = audioService.getPlaylist();
				if (newList != null && newList.size() != 0)
					{
					// When the service already holds an equivalent list, its instance replaces the
					// local one, so the adapter and the player share one current index and state.
					// A service holding a different list leaves both unchanged.
					if (playlist.isSameAs(newList))
						{
						playlist = newList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.setPlaylist(newList);
							}

						}
					}
				else
					{
					// The service has no playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					}
				// An AutoPlayTrack index from the launch intent takes precedence over
				// autoPlayPending. Both are cleared so the track is started only once. As in the list
				// refresh, it starts only when the service is stopped, or paused on a different list.
				if (autoPlayTrack >= 0)
					{
					boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
					if ((audioService.isStopped()) || (audioService.isPaused() && !sameTrack))
						{
						playTrackAt(autoPlayTrack);
						}
					autoPlayTrack = -1;
					autoPlayPending = false;
					}
				else if (autoPlayPending)
					{
					// Unlike the launch-index branch, this plays track 0 without checking the
					// service state.
					playTrackAt(0);
					autoPlayPending = false;
					}
				}
			updateModeIndicators();
			}

		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			serviceBound = false;
			}
		};

	private boolean differsFromLastHtml(String html)
		{
		// A null value never counts as different, so it is treated like the last bad one.
		return html != null && !html.equals(lastBadHtml);
		}

	/**
	 * With real metadata, the title becomes the item title, two line separators and the stream's
	 * song title, and the stream section lists status, listeners and bitrate. Status 0 shows
	 * offline and any other value online. Artist, album and year are always cleared here, so those
	 * dialog sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
		{
		String shoutcastText;
		// Empty metadata is detected by identity with the shared TrackMetadata.empty() instance.
		if (metadata != null && metadata != TrackMetadata.empty())
			{
			String eol = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				{
				trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
				}
			else
				{
				trackInfoTitle = item.title;
				}
			shoutcastText = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ eol + getString(R.string.metadata_bitrate, metadata.bitrate);
			}
		else
			{
			trackInfoTitle = item.title;
			shoutcastText = "";
			}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
		{
		// The task and pending item are cleared first, so a later cancel of the progress dialog
		// finds nothing to cancel.
		currentTask = null;
		pendingItem = null;
		if (handler != null)
			{
			// Posting through the main-thread handler lets a task callback call this from any
			// thread, while the dialogs are changed on the UI thread.
			handler.post(new Runnable()
				{
				@Override
				public void run()
					{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					differsFromLastHtml(item.uri);
					}
				});
			}
		}


	/**
	 * On connect, selects the shared cache file, merges this screen's own cache file into it and
	 * starts a sync so the rows pick up cached state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
			{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.useCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio442487_cache.dat");
			startCacheSync();
			}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
			{
			cacheServiceBound = false;
			pendingHelper = null;
			}
		};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}

	/**
	 * Walks the playlist on a background thread and reconciles each cache record with the cache
	 * settings, the file on disk and the player's current track. It returns whether any record
	 * changed, and only then does onPostExecute redraw the rows. It reads activity fields
	 * directly, so those may change during the walk.
	 */
	final class CacheSyncTask extends AsyncTask
		{

		Audio442487 activity;

		@Override
		protected Object doInBackground(Object[] params)
			{
			boolean changed = false;
			// Without a playlist or a bound cache service, it reports no change.
			if (activity.playlist != null && activity.audioCacheService != null)
				{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
					{
					boolean sameList =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another list, or none, a placeholder item stands in, so the per-track
					// player checks below do not match this list's tracks.
					AudioItem sameItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is tested on every iteration, so the cancel issued in onStop
					// ends the walk early.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
						{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String fileSpec = item.uri;
							boolean sameFile = item.isSameAs(sameItem);
							if (activity.audioCacheService.contains(fileSpec))
								{
								CacheItem cacheItem = activity.audioCacheService.getItem(fileSpec);
								// The cached flag is kept only when cacheEnabled is set and the cache
								// item's file exists. Otherwise the flag is cleared.
								if (cacheItem.cached)
									{
									// Marked as cached, but the file is not usable
									if (!(cacheEnabled && activity.isCachedFilePresent(fileSpec)))
										{
										activity.audioCacheService.setCached(fileSpec, false);
										changed = true;
										}
									}
								else if (cacheItem.state == CacheState.DOWNLOADED)
									{
									// A finished download not yet flagged as cached is promoted
									// when the same cacheEnabled and file test passes, and reset to
									// NONE otherwise. Both outcomes count as a change.
									if (cacheEnabled && activity.isCachedFilePresent(fileSpec))
										{
										activity.audioCacheService.setCached(fileSpec, true);
										}
									else
										{
										activity.audioCacheService.setState(fileSpec, CacheState.NONE);
										}
									changed = true;
									}
								CacheState state = cacheItem.state;
								// With auto-download on, records still QUEUED are queued again, but
								// only for downloadable, non-live items.
								if (autoDownload && state == CacheState.QUEUED)
									{
									if (item.isCacheable() && !item.type.isLive())
										{
										activity.audioCacheService.queueDownload(item.uri);
										}
									}
								// A track that is no longer the current one cannot be playing
								else if ((state == CacheState.PLAYING
										|| state == CacheState.STREAMING) && (!sameList || !sameFile))
									{
									activity.audioCacheService.setState(fileSpec, CacheState.STOPPED);
									changed = true;
									}
								}
							// The current track's record mirrors the player: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							// Any other player state skips the record. For example, a current
							// track with the service paused is set to PAUSED and counts as a
							// change.
							if (sameList && sameFile)
								{
								CacheState state;
								if (activity.audioService.isPlaying())
									{
									if (activity.audioService.isStreaming())
										{
										state = CacheState.STREAMING;
										}
									else
										{
										state = CacheState.PLAYING;
										}
									}
								else
									{
									if (!activity.audioService.isPaused())
										{
										continue;
										}
									state = CacheState.PAUSED;
									}
								activity.audioCacheService.setState(fileSpec, state);
								changed = true;
								}
							}
						}
					}
				else
					{
					// Without the player service, only the cached flag is reconciled; no queued
					// downloads or play states are touched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
						{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String fileSpec = item.uri;
							if (activity.audioCacheService.contains(fileSpec))
								{
								CacheItem cacheItem = activity.audioCacheService.getItem(fileSpec);
								if (cacheItem.cached)
									{
									if (cacheEnabled && activity.isCachedFilePresent(fileSpec))
										{
										// A record flagged cached whose file is present with
										// caching on is left alone, and so is not counted as a
										// change.
										continue;
										}
									activity.audioCacheService.setCached(fileSpec, false);
									}
								else
									{
									if (cacheItem.state != CacheState.DOWNLOADED)
										{
										continue;
										}
									if (cacheEnabled && activity.isCachedFilePresent(fileSpec))
										{
										activity.audioCacheService.setCached(fileSpec, true);
										}
									else
										{
										activity.audioCacheService.setState(fileSpec, CacheState.NONE);
										}
									}
								// Reached only after the cached flag or the state has been
								// rewritten.
								changed = true;
								}
							}
						}
					}
				}
			return new Boolean(changed);
			}

		@Override
		protected void onPostExecute(Object result)
			{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			}

		@Override
		protected void onCancelled()
			{
			}
		}

	/**
	 * When the refresh item exists, its action view is expanded and the replay flag is cleared.
	 * Before the menu exists, only refreshInProgress is set, and onCreateOptionsMenu later starts
	 * the animation.
	 */
	private void startRefreshAnimation()
		{
		boolean newFlag = true;
		if (refreshItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			newFlag = false;
			}
		refreshInProgress = newFlag;
		}

	/**
	 * The flag is cleared whether or not the item exists, so a later menu build does not replay
	 * the animation.
	 */
	private void stopRefreshAnimation()
		{
		if (refreshItem != null)
			{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
		refreshInProgress = false;
		}

	/**
	 * Hands newList to the service. If the service holds a list that does not match the local
	 * playlist, newList is used only when it isSameAs that list, and the service's current track
	 * is then located in it. The player state is copied into newList before the hand-off.
	 */
	private void syncServicePlaylist(Playlist newList)
		{
		if (audioService != null && newList != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
					{
					if (!servicePlaylist.isSameAs(newList))
						{
						return;
						}
					// Re-establish the current track in the new list
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service list's own index is trusted only when it still points at the
					// service's current item. Otherwise the item is searched in newList, first by
					// item and then by URI. For example, with the current track now seventh in
					// newList, index 6 becomes current there. An index still -1 leaves newList's
					// current index as it was.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
						{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
							{
							trackIndex = newList.indexOf(item);
							if (trackIndex == -1)
								{
								trackIndex = newList.indexOfUri(item.uri);
								}
							}
						else
							{
							trackIndex = -1;
							}
						}
					if (newList.isValidIndex(trackIndex))
						{
						newList.setCurrentIndex(trackIndex);
						}
					}
				newList.playerState = audioService.getState();
				}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
			}
		}

	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's copy, apply the stored
	 * modes, push it to the service and refresh the list. NOT_LOADED falls back to expansion, and
	 * errors only stop the refresh animation for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if ("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				boolean autoPlaying = false;
				if (audioService != null)
					{
					// Computed before the playlist field is replaced, because it compares the
					// service's list with the old local one. It is true when the service has no
					// list or holds this screen's list.
					autoPlaying = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist);
					}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio442487_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
					{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					// A freshly loaded list is saved again through the manager.
					savePlaylist();

					// autoPlaying can be true only when audioService is non-null, so the calls
					// below are reached only with a service.
					if (autoPlaying)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}

					refreshPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
						{
						startTitleBlink();
						}
					}
				}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				expandPlaylist();
				}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				boolean autoPlaying = false;
				if (audioService != null)
					{
					autoPlaying = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist);
					}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio442487_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
					{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (autoPlaying)
						{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						}
					}
				// The animation stops even when the manager had no playlist to return.
				stopRefreshAnimation();
				}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String status =
						intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				if (status != null)
					{
					// An unknown status name makes valueOf throw.
					PlaylistStatus st = PlaylistStatus.valueOf(status);
					switch (st)
						{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();

			if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				}
			else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}

	@Override
	protected void onStop()
		{
		super.onStop();
		// onServiceConnected starts the blink again when the screen comes back paused.
		stopTitleBlink();

		// The save is skipped while the manager reports that a save or expansion is already in
		// progress.
		if (playlistExpandable && !Audio442487_PlaylistManager.isSavingOrExpanding(this))
			{
			savePlaylist();
			}

		if (cacheSyncTask != null)
			{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
			}

		if (serviceBound)
			{
			// serviceBinding is also reset, so the next onStart binds again.
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
			}
		if (cacheServiceBound)
			{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			}
		if (audioServiceReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}
		if (ringtoneReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}
		if (playlistManagerReceiver != null)
			{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}
		// Dropping the cached views makes the setters look them up again after the restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		}

	/**
	 * Both services are bound in one step, so the cache service follows the player service's bound
	 * and binding flags. Receivers are registered only when their field is null, matching the
	 * unregistration in onStop. The closing refreshPlayerUi shows whatever state is known now, and
	 * onServiceConnected refreshes again once the service arrives.
	 */
	@Override
	protected void onStart()
		{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
			{
			// Not yet bound to service. Initialize use of service.
			serviceBinding = true;
			Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}

		if (audioServiceReceiver == null)
			{
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
				}
			}
		if (ringtoneReceiver == null)
			{
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
				}
			}
		if (playlistManagerReceiver == null)
			{
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
				}
			}
		refreshPlayerUi();
		}

	/**
	 * Play hands the local list to the service and plays its current index, or track 0 when there
	 * is no playlist. Previous and next go to the service when it plays this list; otherwise they
	 * only move the local cursor and redraw the rows, without starting playback. Shuffle toggles
	 * between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
		{
		
		if (v != null)
			{
			int viewId = v.getId();
			if (viewId == R.id.play)
				{
				if (audioService != null)
					{
					// Set the playlist in the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// They clicked play, so queue up the current track
					int track = 0;
					if (playlist != null)
						{
						track = playlist.getCurrentIndex();
						}
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", track);
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
					startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    }
				}
			else if (viewId == R.id.pause)
				{
				// Send the pause request if the service is running
				if (audioService != null)
					{
					Intent intent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (viewId == R.id.stop)
				{
				// Send the stop request if the service is running
				if (audioService != null)
					{
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (viewId == R.id.prev)
				{
				if (isPlayingCurrentPlaylist())
					{
					Intent intent =
							new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if (playlist != null)
					{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (viewId == R.id.next)
				{
				if (isPlayingCurrentPlaylist())
					{
					Intent intent =
							new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if (playlist != null)
					{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (viewId == R.id.indicator_shuffle)
				{
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL)
					{
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
				else
					{
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
			else if (viewId == R.id.indicator_repeat)
				{
				int nextMsgId = R.string.repeat_is_off;
				RepeatMode mode = getRepeatMode();
				switch (mode)
					{
					case OFF:
						mode = RepeatMode.ONE_TRACK;
						nextMsgId = R.string.repeating_current_song;
						break;
					case ONE_TRACK:
						mode = RepeatMode.ALL_TRACKS;
						nextMsgId = R.string.repeating_all_songs;
						break;
					case ALL_TRACKS:
						mode = RepeatMode.OFF;
						nextMsgId = R.string.repeat_is_off;
						break;
					default:
						return;
					}
				setRepeatMode(mode, getString(nextMsgId));
				}
			}
		}

	@Override
	protected void onResume()
		{
		super.onResume();

		}

	/**
	 * Saves the dialog and refresh state so recreation can restore it. The scroll offset is read
	 * from the live dialog only while it is open; otherwise no offset is stored and the restore
	 * defaults to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			{
			outState.putParcelable("GettingTrackInfo", pendingItem);
			}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
			{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}

	@Override
	protected void onPause()
		{
		super.onPause();

		// The list position and player state are saved on every pause, not only when the activity
		// is finishing.
		savePlaybackState();

		configChanging = false;
		}

	/**
	 * Each entry carries its action as the group id and the track position as the item id, and
	 * onContextItemSelected reads them back in that form. The info entry needs an item at that
	 * position, and the ringtone entry appears only on phones.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
		{
		if (playlist == null)
			{
			return;
			}
		if (!playlist.isValidIndex(position))
			{
			return;
			}
		AudioItem item = playlist.getItem(position);
		if (item != null)
			{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
		else
			{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		if (toneMenuEnabled && isCellularPhone())
			{
			menu.add(
                    MENU_SET_AS_RINGTONE,
					position,
					0,
					R.string.audio_context_menu_ringtone);
			}
		if (notificationMenuEnabled)
			{
			menu.add(MENU_SET_AS_NOTIFICATION,
                    position,
					0,
					R.string.audio_context_menu_notification_sound);
			}
		if (alarmMenuEnabled)
			{
			menu.add(MENU_SET_AS_ALARM,
                    position,
					0,
					R.string.audio_context_menu_alarm_sound);
			}
		if (shareMenuEnabled)
			{
			menu.add(MENU_SHARE,
                    position,
					0,
					R.string.audio_context_menu_share);
			}
		}

	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Audio";
		}

	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Audio442487_activity_title);
		}

	@Override
	public String[] getParentClassNamesArray()
		{
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}

	@Override
	protected boolean isParentReachable()
		{
		// Checks reachability of the parent screens with the "material" key through the shared
		// checker.
		return parentChecker.isReachable(this, "material");
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// The LocalBroadcastManager is set up early because onStart registers receivers with it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio442487_activity_title);

		// The controls are inflated from the stub before the buttons are looked up. NO_ID keeps
		// the id from the inflated layout's root, which onToolbarSwatchReady looks up by
		// R.id.music_controls.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
			{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				{
				viewStub.setVisibility(View.GONE);
				}
			}

		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if (playButton != null)
			{
			playButton.setOnClickListener(this);
			}

		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			pauseButton.setOnClickListener(this);
			}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			{
			button.setOnClickListener(this);
			}


		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			{
			button.setOnClickListener(this);
			}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			{
			button.setOnClickListener(this);
			}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			{
			button.setOnClickListener(this);
			}

		// The RecyclerView and its layout manager must exist before refreshList runs below.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
			{
			appLabelId = ColorUtils.getLabelResId(this);
			}

		boolean gettingTrackInfo = false;
		// Restores the track-info, status and refresh state saved in onSaveInstanceState.
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				{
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
			if (statusText != null)
				{
				setTrackTitle(statusText);
				}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		Intent intent = getIntent();
		boolean launchedByNotification = false;
		// The launch extras are read only on a fresh start, so recreation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null)
			{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			launchedByNotification = intent.getBooleanExtra("fromNotification", false);
			}


		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from the saved file, and a plain
		// one is built from the resource arrays and shown at once. When the manager is already
		// loading or expanding, its broadcast will deliver the list, so only the flags and the
		// animation are restored here.
		if (!Audio442487_PlaylistManager.isLoadingOrExpanding(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio442487_track_types, R.array.Audio442487_track_files);
			if (playlistExpandable)
				{
				refreshNeeded = true;
				// Try to load the saved playlist
				long ageMillis = 0;
				// A restored track-info dialog passes 0 instead of one day.
				if (!gettingTrackInfo && !showingTrackInfo)
					{
					// DAY_IN_MILLIS is 86,400,000, so a saved file up to one day old may be used.
					ageMillis = DateUtils.DAY_IN_MILLIS;
					}
				loadPlaylistIfStale(ageMillis);
				}
			else
				{
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio442487/playlist_867437_245788_442487";
				expander = expander.fromResources(this, R.array.Audio442487_track_files, R.array.Audio442487_track_titles, R.array.Audio442487_track_descriptions, R.array.Audio442487_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
				}
			}
		else
			{
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio442487_track_types, R.array.Audio442487_track_files);
				refreshNeeded = playlistExpandable;
				}
			if (Audio442487_PlaylistManager.isExpanding(this))
				{
				startRefreshAnimation();
				}
			}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			{
			displayRotation = d.getRotation();
			}

		// Starts with the theme's toolbar text color until onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onDestroy()
		{
		// Cancels a running info fetch so it does not report back to a destroyed activity.
		if (currentTask != null)
			{
			currentTask.cancel(true);
			currentTask = null;
			}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
		}

	/**
	 * Dialog ids for the managed showDialog and removeDialog calls.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * The info dialog's layout is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position. Closing it with OK or cancel clears
	 * showingTrackInfo. Cancelling the progress dialog cancels the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		LayoutInflater factory;
		switch (id)
			{
			case DIALOG_TRACK_INFO:
				factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				AlertDialog dialog = alert.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
							{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
								{
								showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener()
							{
							@Override
							public void onCancel(DialogInterface dialog)
								{
								showingTrackInfo = false;
								}
							}).create();
				return dialog;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog infoDialog = new ProgressDialog(this);
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);
				infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						if (currentTask != null)
							{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
					});
				return infoDialog;
			}
		return super.onCreateDialog(id);
		}

	/**
	 * onPrepareDialog runs on every showDialog, so showing the progress dialog is what starts a
	 * fetch. In the info dialog, each of the five sections is shown only when its text is
	 * non-empty, and a missing title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);
		switch (id)
			{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
					{
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
						{
						String title = trackInfoTitle  != null && trackInfoTitle .length() > 0 ? trackInfoTitle  : getString(R.string.track_has_no_title);
						titleTextView.setText(title);
						}

					TextView textView = null;
					View label = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist  != null && trackInfoArtist .length() > 0)
						{
						if (label != null)
							{
							label.setVisibility(View.VISIBLE);
							}
						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}
						if (textView != null)
							{
							String description = trackInfoArtist ;
							textView.setText(description);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (label != null)
							{
							label.setVisibility(View.GONE);
							}
						if (line != null)
							{
							line.setVisibility(View.GONE);
							}
						if (textView != null)
							{
							textView.setVisibility(View.GONE);
							}
						}

					textView = null;
					label = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum  != null && trackInfoAlbum .length() > 0)
						{
						if (label != null)
							{
							label.setVisibility(View.VISIBLE);
							}
						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}
						if (textView != null)
							{
							String description = trackInfoAlbum ;
							textView.setText(description);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (label != null)
							{
							label.setVisibility(View.GONE);
							}
						if (line != null)
							{
							line.setVisibility(View.GONE);
							}
						if (textView != null)
							{
							textView.setVisibility(View.GONE);
							}
						}

					textView = null;
					label = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear  != null && trackInfoYear .length() > 0)
						{
						if (label != null)
							{
							label.setVisibility(View.VISIBLE);
							}
						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}
						if (textView != null)
							{
							String description = trackInfoYear ;
							textView.setText(description);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (label != null)
							{
							label.setVisibility(View.GONE);
							}
						if (line != null)
							{
							line.setVisibility(View.GONE);
							}
						if (textView != null)
							{
							textView.setVisibility(View.GONE);
							}
						}

					textView = null;
					label = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast  != null && trackInfoShoutcast .length() > 0)
						{
						if (label != null)
							{
							label.setVisibility(View.VISIBLE);
							}
						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}
						if (textView != null)
							{
							String description = trackInfoShoutcast ;
							textView.setText(description);
							textView.setVisibility(View.VISIBLE);
							}
						}
					else
						{
						if (label != null)
							{
							label.setVisibility(View.GONE);
							}
						if (line != null)
							{
							line.setVisibility(View.GONE);
							}
						if (textView != null)
							{
							textView.setVisibility(View.GONE);
							}
						}

					textView = null;
					label = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription  != null && trackInfoDescription .length() > 0)
						{
						if (label != null)
							{
							label.setVisibility(View.VISIBLE);
							}
						if (line != null)
							{
							line.setVisibility(View.VISIBLE);
							}
						if (textView != null)
							{
							String description = trackInfoDescription ;
							textView.setText(description);
							textView.setVisibility(View.VISIBLE);

							// Scroll after layout, restoring the saved offset
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								{
								scrollView.post(new Runnable()
									{
									@Override
									public void run()
										{
										scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
					else
						{
						if (label != null)
							{
							label.setVisibility(View.GONE);
							}
						if (line != null)
							{
							line.setVisibility(View.GONE);
							}
						if (textView != null)
							{
							textView.setVisibility(View.GONE);
							}
						}
					}
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				if (pendingItem != null)
					{
					final AudioItem item = pendingItem;
					// Live streams use a metadata fetch by URI. Other items use an asset task or a
					// stream task, chosen by isAsset.
					if (item.type.isLive())
						{
						if (differsFromLastHtml(item.uri))
							{
							pendingItem = item;
							// The dialog is opened from the listener's onResult through showTrackInfo.
							currentTask = new MetadataFetchTask(new Audio442487$16(this, item));
							currentTask.execute(new String[] {item.uri});
							}
						else
							{
							// Same as last bad. Don't try again.
							showTrackInfo(item, TrackMetadata.empty());
							}
						}
					else
						{
						pendingItem = item;

						TrackInfoCallback listener = new Audio442487$17(this, item);
						if (item.isAsset())
							{
							currentTask = new AssetInfoTask(listener);
							AssetFileDescriptor afd = null;
							try
								{
								String fileSpec = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder prefixes the asset path: folder
								// "music" and URI "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder))
									{
									fileSpec = folder + "/" + fileSpec;
									}
								afd = getAssets().openFd(fileSpec);
								currentTask.execute(new AssetFileDescriptor[] {afd});
								}
							catch (IOException e)
								{
								// On an open failure, the task and pending item are cleared before
								// the failure is posted to the handler.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null)
									{
									handler.post(new Audio442487$18(this, item));
									}
								}

							}
						else
							{
							currentTask = new StreamInfoTask(listener);
							currentTask.execute(new String[] {item.uri});
							}
						}
					}
				else
					{
					// With no pending item, such as after the fetch was cancelled, the progress
					// dialog is closed and the error toast shown.
					if (handler != null)
						{
						handler.post(new Audio442487$19(this));
						}
					}
				break;
			}
		}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textColor)
		{
		// -1 means no swatch, so the control bar keeps its background, while the text color is
		// still passed on.
		if (rgb != -1)
			{
			toolbarColor = rgb;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				{
				layout.setBackgroundColor(toolbarColor);
				}
			}
		applyToolbarTheme(textColor);
		}

	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		// Marks the activity as being retained through a configuration change; onPause clears the
		// flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareItem;
		if (shareActionEnabled)
			{
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				{
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the toolbar.
				shareItem.setShowAsAction(2);
	            if (shareItem != null)
	            	{
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            	}
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}

		// The refresh action exists only when refreshNeeded is set, and a request made before the
		// menu existed is replayed here.
		if (refreshNeeded)
			{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				{
				startRefreshAnimation();
				}
			}
		else
			{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, false);
		}

	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}

	/**
	 * Share prefers the service's now-playing text when it is prepared, then the local current
	 * item, and finally the app label. Refresh stores the list position before starting expansion.
	 * The two shuffle choices leave handled false, so those items are also passed to the
	 * superclass, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = false;
		switch (item.getItemId())
			{
			case R.id.share:
				String listeningTo = "";
				String name;
				if (audioService != null && audioService.isPrepared())
					{
					name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
						{
						listeningTo = getString(R.string.listening_to, name);
						}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasWebUri())
						{
						if (listeningTo.length() > 0)
							{
							listeningTo += " ";
							}
						listeningTo += audioItem.uri;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					AudioItem audioItem = playlist.getCurrentItem();
					listeningTo = buildNowPlayingText(audioItem);
					}
				if (listeningTo.length() == 0)
					{
					listeningTo = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
					}

				Intent itShare = new Intent(android.content.Intent.ACTION_SEND);
				itShare.setType("text/plain");
				itShare.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(itShare);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
					{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					}
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				// Scrolling to the current track needs the service to be playing or paused on this
				// list; otherwise a toast explains there is none.
				if (isPlayingCurrentPlaylist() && !audioService.isStopped())
					{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					handled = true;
					break;
					}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
			}

		if (!handled)
			{
			if (super.onOptionsItemSelected(item))
				{
				return true;
				}
			return false;
			}
		return true;
		}

	/**
	 * The group id selects the action, and the item id is the track position, where -1 goes to the
	 * superclass. Every case that breaks out of the switch still returns true below.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		int allGroupId = item.getGroupId();
		int trackPosition = item.getItemId();
		if (trackPosition == -1)
			{
			return super.onContextItemSelected(item);
			}
		AudioItem audioItem = null;

		switch (allGroupId)
			{
			// Write-settings access is sought first, then storage permission, before the sound is
			// set.
			case MENU_SET_AS_ALARM:
				// If this isn't enabled, it should never be called
				if (alarmMenuEnabled)
					{
					if (canWriteSettings())
						{
						checkPermissionAndSetSound(MENU_SET_AS_ALARM, trackPosition);
						}
					else
						{
						requestWriteSettingsPermission(MENU_SET_AS_ALARM, trackPosition);
						}
					return true;
					}
				break;
			case MENU_SET_AS_NOTIFICATION:
				// If this isn't enabled, it should never be called
				if (notificationMenuEnabled)
					{
					if (canWriteSettings())
						{
						checkPermissionAndSetSound(MENU_SET_AS_NOTIFICATION, trackPosition);
						}
					else
						{
						requestWriteSettingsPermission(MENU_SET_AS_NOTIFICATION, trackPosition);
						}
					return true;
					}
				break;
			case MENU_SET_AS_RINGTONE:
				// If this isn't enabled, it should never be called
				if (toneMenuEnabled)
					{
					if (canWriteSettings())
						{
						checkPermissionAndSetSound(MENU_SET_AS_RINGTONE, trackPosition);
						}
					else
						{
						requestWriteSettingsPermission(MENU_SET_AS_RINGTONE, trackPosition);
						}
					return true;
					}
				break;
			case MENU_INFO:
				if (playlist == null)
					{
					break;
					}
				audioItem = playlist.getItem(trackPosition);
				if (audioItem != null)
					{
					boolean isLiveStream = audioItem.type.isLive();
					// Setting pendingItem before showDialog matters, because onPrepareDialog
					// starts the fetch for that item.
					pendingItem = audioItem;
					// This will invoke onPrepareDialog, which fetches the track info asynchronously
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				break;
			case MENU_SHARE:
				if (shareMenuEnabled)
					{
					Intent intent = null;
					if (playlist != null)
						{
						audioItem = playlist.getItem(trackPosition);
						if (audioItem != null)
							{
							String listeningTo = buildNowPlayingText(audioItem);

							if (listeningTo.length() == 0)
								{
								listeningTo = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelId));
								}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
						else
							{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
					else
						{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					if (intent != null)
						{
						startActivity(intent);
						return true;
						}
					}
				break;
			case MENU_PLAY:
			// 15 plays the track the same way as MENU_PLAY.
			case 15:
				playTrackAt(trackPosition);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENU_PAUSE:
				if (audioService != null && playlist != null)
					{
					// Pause and stop act only when the chosen row is the current track of the list
					// the service holds.
					boolean matchFound = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
					if (matchFound)
						{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
						}
					}
				break;
			case MENU_STOP:
				if (audioService != null && playlist != null)
					{
					boolean matchFound = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
					if (matchFound)
						{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
						}
					}
				break;
			// Resets the value the cache service stores for the track's URI to 0. If the track is
			// current in the service's list, playback also seeks back to the start.
			case MENU_REFILL:
				if (audioService != null && playlist != null)
					{
					boolean refilled = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition))
						{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Start over at the beginning
						audioService.seekTo(0);
						if (audioCacheService != null)
							{
							audioCacheService.setIntValue(playlist.getUri(trackPosition), 0);
							}
						refilled = true;
						}
					else if (audioCacheService != null)
						{
						audioCacheService.setIntValue(playlist.getUri(trackPosition), 0);
						refilled = true;
						}
					if (refilled)
						{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.notifyDataSetChanged();
							return true;
							}
						}
					}
				break;
			case MENU_START_DOWNLOAD_NO_AUTOPLAY:
				if (playlist != null)
					{
					AudioItem trackItem = playlist.getItem(trackPosition);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive())
						{
						// With the cache service bound, the download is queued directly; otherwise
						// a DOWNLOAD intent starts the service without auto-play.
						if (audioCacheService != null)
							{
							audioCacheService.queueDownload(trackItem.uri);
							return true;
							}
						String uri = trackItem.uri;
						Intent cacheIntent =
                                new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", uri);
						cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
						}
					}
				break;
			case MENU_START_DOWNLOAD_AUTOPLAY:
				if (playlist != null)
					{
					AudioItem trackItem = playlist.getItem(trackPosition);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive())
						{
						// IdGenerator supplies a distinct request code for each PendingIntent.
						// PendingIntent identity ignores extras, so reusing one code could reuse
						// an earlier intent with a different track.
						int requestCode = IdGenerator.next();
						Intent displayIntent =
                                new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                        Playlist cacheList = playlist;
                        String trackTitle = trackItem.title;
						displayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackPosition);
						displayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
						if (cacheList != null)
							{
							displayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", cacheList.id);
							}
						displayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442487_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							{
							displayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", trackTitle);
							}
                        // The playback intent carries a second PendingIntent that reloads the
                        // saved playlist, along with the track index, playlist id and manager
                        // prefix. The cache service receives it to start once the download
                        // completes.
                        Intent loadIntent =
                                Audio442487_PlaylistManager.createLoadIntent(this, "Audio442487_playlist.json");
                        displayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent audioIntent = PendingIntent.getService(this, requestCode, displayIntent, 0);
						if (audioIntent != null)
							{
							if (audioCacheService != null)
								{
								audioCacheService.download(trackItem.uri, false, true, audioIntent);
								}
							else
								{
								String uri = trackItem.uri;
								Intent cacheIntent =
	                                    new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", uri);
								cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", audioIntent);
								startService(cacheIntent);
								}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
							}
						else
							{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
							return true;
							}
						}
					}
				break;
			case MENU_CLEAR_FILE:
				if (playlist != null && audioCacheService != null)
					{
					AudioItem trackItem = playlist.getItem(trackPosition);
					if (trackItem != null)
						{
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
						}
					}
				break;
			case MENU_DELETE_FROM_DEVICE:
				if (playlist != null)
					{
					AudioItem trackItem = playlist.getItem(trackPosition);
					if (trackItem != null)
						{
						if (audioCacheService != null)
							{
							audioCacheService.deleteFromCache(trackItem.uri);
							return true;
							}
						String uri = trackItem.uri;
						Intent cacheIntent =
                                new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", uri);
						startService(cacheIntent);
						return true;
						}
					}
				break;
			default:
				return super.onContextItemSelected(item);
			}

		return true;
		}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
			{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
				{
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					{
					item.setChecked(true);
					}
				}
			}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
			{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
				{
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
					{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
					}
				MenuItem item = submenu.findItem(itemId);
				if (item != null)
					{
					item.setChecked(true);
					}
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	/**
	 * The request code is the sound type stored when the request was made, and the target track
	 * comes from pendingTrackIndex. A denial does nothing, and the pending values are cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
        switch (requestCode)
            {
            case MENU_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                break;
            case MENU_SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;
            case MENU_SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// 50 is the code used when the write-settings screen was opened. If access is now granted,
		// the flow continues to the storage permission with the pending values; otherwise they are
		// cleared.
		if (requestCode == 50)
			{
			// Write settings
			if (canWriteSettings())
				{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
					checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
					}
				}
			else
				{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				}
			}
		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}

	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}

	@Override
	protected void onUserLeaveHint()
		{
		}

	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		}

	/**
	 * Only expandable lists are revisited on return. An EXPANDED status runs expansion again, and
	 * a SAVED status reloads the file when it is older than one day.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();
		if (playlistExpandable)
			{
			AdHelper.refresh();
			PlaylistStatus status = Audio442487_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				// We still have an expanded playlist saved. Pick it up right away.
				expandPlaylist();
				}
			else if (status == PlaylistStatus.SAVED)
				{
				// See if it is stale
				long ageMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylistIfStale(ageMillis);
				}
			}
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}
}
