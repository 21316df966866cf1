/*
 * Shows an audio playlist in a RecyclerView with transport controls, and drives playback through a
 * bound AudioService and per-track cache state through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays in onCreate or requested from the playlist manager
 * service, which answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, a service hand-over and an adapter refresh. onStart binds both services and registers
 * the player, ringtone and playlist-manager receivers, and onStop undoes all of that, so service
 * and view fields are only reliable between the two calls. Player broadcasts move the seek bar,
 * title and play/pause buttons, and each state change reruns CacheStateTask to bring the rows'
 * cache states in line. Ringtone, notification and alarm actions pass a write-settings check and
 * then a storage-permission check, with the pending request held in two fields until a result
 * arrives.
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
import android.content.res.AssetManager;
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

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist adapter, so all of these callbacks land in the methods of
 * this class.
 */
public class Audio442484 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Last swatch color from onToolbarSwatchReady, used as the background of the music controls
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved, restored and compared against the no_track string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private Audio442484.SetRingtoneReceiver ringtoneReceiver;
	private Audio442484.PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The most recent CacheStateTask; onStop cancels it and drops the reference.
	 */
	private CacheStateTask metadataTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 shows; fillTrackInfo sets them, onPrepareDialog
	 * reads them and they are saved and restored with the instance state so the dialog survives
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while progress dialog 3 is up; it is saved as a
	 * parcelable so a recreated activity can start the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task, kept so dialog cancel and onDestroy can cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * When a live item's uri equals this value, onPrepareDialog shows empty metadata instead of
	 * fetching; volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource playlist has to be loaded or expanded through the playlist manager;
	 * it gates the load, save and re-expand paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests a start of track 0 once a playlist and a service are both present; onCreate sets it
	 * to false and the autoplay paths clear it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean activityPaused;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action whose expanded action view acts as a progress indicator; null before the
	 * menu exists or when the menu drops the refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when progress was requested before refreshMenuItem existed; onCreateOptionsMenu then
	 * shows it, and it is saved under StartProgressWhenActionReady.
	 */
	private boolean progressVisible;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding pendingLoader;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Starting tint values; applyThemeColors replaces both from the toolbar theme or the swatch.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested stops onStart from
	 * binding a second time while a bind is still pending; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the context-menu entries and their handlers; shareMenuEnabled controls the
	 * toolbar share action instead.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled on each blink tick; true means the next tick shows the time text again.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it, the main
	 * thread for an activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means nothing pending; otherwise the request type 1 to 3 and the list position of a
	 * set-as-sound action that is waiting for a permission result.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionSource = -1;
	/**
	 * Stays -1 until onCreate looks up the label resource used for the fallback share text.
	 */
	int labelResId = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; the autoplay paths
	 * play it once and reset it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Runs when bindService succeeds; from here on audioService is set and the controls can be
	 * bound to it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service comes from the ServiceBinder's reference and may be null, so later code
			// checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Controls are bound before the playlist hand-over, so the seek bar, title and buttons
			// show whatever the service is doing already.
			bindPlayerControls();
			logPlayerState();
			// A paused service that already holds this playlist makes the time text blink, as it
			// would after a Paused broadcast.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startTitleBlink();
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds the same playlist, its instance replaces the
					// activity's so both share one current index and player state;
					// isAudioCacheEnabled returns false, so autoplay is turned off.
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isAudioCacheEnabled());
						isAudioCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// A service without a playlist, or with an empty one, is given this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAudioCacheEnabled());
				}
				isAudioCacheEnabled();
				// An explicit track from the launch intent wins over autoPlayPending. Both are
				// cleared so autoplay runs only once. As in the list refresh, the track starts only
				// when the service is stopped, or paused on another playlist.
				if(autoPlayTrack >= 0)
				{
					// Same start rule as refreshAdapter: play only if the service is stopped, or
					// is paused on a different playlist.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Runs even when no playlist is loaded yet, so the shuffle and repeat buttons reflect
			// the stored modes.
			updateModeIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Connection for AudioCacheService; CacheStateTask does nothing useful until this
			// reference is set.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Selects the shared cache file first, then merges this activity's own cache file into
			// it.
			audioCacheService.useCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio442484_cache.dat");
			// A cache sync starts as soon as the cache service is known, so the rows show cached
			// and downloaded states right away.
			startCacheSync();
			isAudioCacheEnabled();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The pending loader is dropped together with the cache service binding.
			pendingLoader = null;
			isAudioCacheEnabled();
		}
	};
	// Toggles the current time text on and off while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				// Each tick flips the visibility, so the time text shows on one tick and hides on
				// the next.
				if(blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays; it reposts itself only while isPlaying is
	 * true, so pausing or stopping ends the loop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(progressBar != null)
				{
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the seek bar is still given -1, which
					// ProgressBar clamps to 0, and the text shows 0:00.
					if(position != -1)
					{
						progressBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
						progressBar.postDelayed(progressRunnable, 1000L);
					// With a seek bar present the method returns here; logPlayerState runs only
					// when the seek bar is missing.
					return;
				}
				logPlayerState();
			}
		}
	};
	
	/**
	 * Builds the share text for one item: the title with artist, album and year in parentheses,
	 * followed by the uri when it is a web uri, or the bare uri when there is no title. Example:
	 * title "Song", artist "Band", album "Live" and no year gives "Song (Band, Live)". A null item
	 * gives an empty text, and the result is always wrapped by the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear)
				{
					// The comma rules give "title (artist, album, year)" with any empty part left
					// out, e.g. only a year gives "title (year)".
					String details = title + " (";
					if(hasArtist)
					{
						details = details + artist;
						if(hasAlbum)
							details = details + ", " + album;
						if(hasYear)
							details = details + ", " + year;
					}
					else if(hasAlbum)
					{
						details = details + album;
						if(hasYear)
							details = details + ", " + year;
					}
					else if(hasYear)
						details = details + year;
					title = details + ")";
				}
				text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Request types 1, 2 and 3 map to sound types 1, 2 and 4, which getSoundTypeName reads as
	 * ringtone, notification and alarm. Without storage permission the request type doubles as the
	 * permission request code, so onRequestPermissionsResult can map it back, and the pending
	 * fields stay set until then.
	 */
	private void requestSetAsSound(int requestType, int position)
	{
		this.pendingPermissionRequest = requestType;
		this.pendingPermissionSource = position;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, a dialog explains first; OK requests the
			// permission using the stored request type as the code.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(which == DialogInterface.BUTTON_POSITIVE)
						{
							ActivityCompat.requestPermissions(Audio442484.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
							return;
						}
						// The dialog uses this listener for both buttons, so any button other than
						// OK clears the pending request.
						pendingPermissionRequest = -1;
						pendingPermissionSource = -1;
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionSource = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		// Permission is already granted, so the sound is set at once and the pending fields are
		// cleared.
		switch(requestType)
		{
			case 1:
				setAsSound(position, 1);
				break;
			case 2:
				setAsSound(position, 2);
				break;
			case 3:
				setAsSound(position, 4);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionSource = -1;
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON file. Callers pass 0 when track info was
	 * showing or state was restored, and one day otherwise.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.action.LOAD", null, this, Audio442484_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442484_playlist.json");
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
		// PlaylistManagerReceiver.
		startService(intent);
	}
	
	/**
	 * Fills the dialog-2 fields from an item and optional stream metadata. Metadata is compared by
	 * identity with TrackMetadata.empty(), so only real metadata adds the song title, after a
	 * blank line, and the online, listener and bitrate lines. Artist, album and year are always
	 * blanked, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastText;
		if(metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// status 0 reads as offline and any other value as online.
			shoutcastText = new StringBuilder()
				.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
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
	
	/**
	 * Called when an info fetch finishes. The task and pending item are cleared at once, so a
	 * state save after this point does not restart the fetch; the dialog work is posted to the
	 * handler, which moves it onto the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		currentTask = null;
		pendingTrackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) builds a fresh one.
					removeDialog(3);
					fillTrackInfo(item, metadata);
					// A newly opened info dialog starts at the top; a restored one keeps the
					// scroll position set in onCreate.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
	 * other mode set the shuffle icon and tint it with iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			switch(mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, updates the button,
	 * stores the mode under PLAYLIST_MODE for getShuffleMode and shows the message if one is
	 * given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled only when its order differs from the freshly
			// shuffled activity playlist, or when there is none; when both already have the same
			// order, that order is kept.
			if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
	 * color; OFF and any other value show the plain icon in iconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if(view != null)
		{
			switch(mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the service and on the activity's playlist, updates the button and
	 * stores the mode under REPEAT_MODE, where getRepeatMode and the menu check marks read it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one click listener, so the listener has to check which button was
		// pressed; the cancel listener covers back or a touch outside.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Shows exactly one of play and pause; pause only when playing is true and the service holds
	 * this playlist, so playback of another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
		{
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private static boolean shouldUpdateControls()
	{
		return true;
	}
	
	/**
	 * False without a cache service or with a null or empty name; otherwise it checks that the
	 * file exists at the path the cache service gives.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
	}
	
	/**
	 * A null url counts as not different; while lastBadHtml is null every other url counts as
	 * different.
	 */
	private boolean isDifferentFromLastHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	
	private static String formatTime(int millis)
	{
		return TimeFormatter.format(millis);
	}
	
	/**
	 * Sends the user to the system write-settings screen for this package; the pending fields stay
	 * set so onActivityResult can go on with the same request.
	 */
	private void requestWriteSettingsPermission(int requestType, int position)
	{
		this.pendingPermissionRequest = requestType;
		this.pendingPermissionSource = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(which == DialogInterface.BUTTON_POSITIVE)
				{
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
					// The result is handled in onActivityResult with request code 50
					startActivityForResult(intent, 50);
					return;
				}
				pendingPermissionRequest = -1;
				pendingPermissionSource = -1;
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionSource = -1;
			}
		});
	}
	
	// Hands the new playlist to the service, keeping the service's current track when it is the same playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. If the service holds neither the
		// current playlist nor one matching the new one, it returns early and the service keeps
		// the other playlist.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's own index is trusted only if it still points at the item being
					// played; otherwise the playing item is looked up in the new playlist by item,
					// then by uri, and -1 leaves the index alone.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's player state before it is handed over,
				// so rows show the right play state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private static boolean logPlayerState()
	{
		return false;
	}
	
	/**
	 * -1 means take the accent from the toolbar theme's text color; with no toolbar theme,
	 * accentColor keeps its previous value. iconColor is the theme's secondary text color derived
	 * from the accent, used for shuffle and repeat, while the transport buttons and time and title
	 * texts get the accent.
	 */
	private void applyThemeColors(int color)
	{
		if(color == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = color;
			}
		}
		else
			accentColor = color;
		iconColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setTextColor(accentColor);
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if(currentView != null)
			currentView.setTextColor(accentColor);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if(prevView != null)
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if(nextView != null)
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
			shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatView != null)
			repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if(totalView != null)
			totalView.setTextColor(accentColor);
	}
	
	/**
	 * Needs mounted external storage and a valid position. Live streams are refused, and so is a
	 * ringtone on a device with no phone radio; otherwise the item, its folder and the sound type
	 * go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int soundType)
	{
		if("mounted".equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item;
				if(playlist.isValidIndex(position))
					item = playlist.getItem(position);
				else
					item = null;
				if(item != null)
				{
					if(item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if(!isPhoneCapable() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}
	
	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private static boolean shouldShowNowPlayingText()
	{
		return true;
	}
	
	/**
	 * Sets the playlist's current index first, so the service is handed the playlist already at
	 * the chosen track. Nothing happens unless the adapter has an item at the position and a
	 * service is bound.
	 */
	private void playTrackAt(int position)
	{
		if(playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// The explicit play intent below starts the track, so service autoplay is turned off.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
			// startService keeps the service alive past the binding, and the TRACK_INDEX extra
			// tells it which track to play.
			startService(intent);
			// Cleared so the next setTrackTitle looks the title view up again.
			trackTitleView = null;
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			bindPlayerControls();
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * Returns false, so every setAutoPlay call that passes this result turns autoplay off.
	 */
	private static boolean isAudioCacheEnabled()
	{
		return false;
	}
	
	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Takes sound types 1, 2 and 4, not request types; any other value throws
	 * IllegalArgumentException, so callers map request type 3 to 4 first.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;
		switch(soundType)
		{
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}
	
	private void setTrackTitle(String text)
	{
		// statusText is stored even when the view cannot be found, so saved state and later checks
		// still see the text.
		statusText = text;
		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
	 * the JSON file. A template with path, source, modes and owner class is placed with the
	 * manager before the EXPAND intent is sent; the answer is a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and refresh progress shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442484_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio442484/playlist_867437_245788_442484";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio442484_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442484_track_files);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442484_track_titles);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442484_track_descriptions);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442484_track_types);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442484_playlist.json");
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	
	/**
	 * Starts a CacheStateTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync()
	{
		// The task keeps a reference to this activity and reads its playlist and services on a
		// background thread.
		metadataTask = new CacheStateTask();
		metadataTask.activity = this;
		metadataTask.execute();
	}
	
	/**
	 * Creates the adapter on first use and later only swaps in the playlist, then starts a cache
	 * sync and scrolls to the position saved under listIndex.
	 */
	private void refreshAdapter()
	{
		if(recyclerView == null)
			return;
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442484));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		startCacheSync();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		// Autoplay needs both a playlist and a service; otherwise the requests stay for
		// onServiceConnected. A requested track wins over autoPlayPending, and both are consumed
		// once checked, even if the service state blocks the start.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * A named preferences file, shared by any screen using the same name, that holds the shuffle
	 * and repeat modes; the list position goes to this activity's own getPreferences file instead.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored mode with OFF as the default; valueOf throws IllegalArgumentException if
	 * the stored name is not a constant. The fallbacks to the playlist, the service and OFF apply
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode mode;
		if(preferences != null)
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			mode = null;
		if(mode == null)
		{
			if(playlist != null)
				return playlist.repeatMode;
			if(audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode mode;
		if(preferences != null)
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			mode = null;
		if(mode == null)
		{
			if(playlist != null)
				return playlist.shuffleMode;
			if(audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * player state and current track, to this activity's own preferences; refreshAdapter reads
	 * listIndex back.
	 */
	private void savePlaylistState()
	{
		if(layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1)
				firstVisible = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if(playlist != null)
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
	 * True when the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * From API 23 writing system settings needs a grant from the Settings screen; earlier versions
	 * always allow it.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}
	
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules out
		// ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Expands the refresh action view as a progress indicator; without the menu item yet it only
	 * records the request, and onCreateOptionsMenu calls this again once the item exists.
	 */
	private void showRefreshProgress()
	{
		boolean startLater;
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		else
			startLater = true;
		progressVisible = startLater;
	}
	
	private void resetProgress()
	{
		if(progressBar == null)
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		if(progressBar != null)
			progressBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressVisible = false;
	}
	
	/**
	 * Looks the seek bar up again each time, since onStop drops it. With a service holding this
	 * playlist the bar is enabled and filled from the service, and the once-a-second poll starts
	 * while playing; otherwise the controls reset to no track and the list is redrawn.
	 */
	private void bindPlayerControls()
	{
		this.progressBar = (SeekBar) findViewById(R.id.seekbar);
		if(this.progressBar != null)
		{
			if(audioService != null && isPlayingThisPlaylist())
			{
				this.progressBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					// The maximum is set before the progress so the position is not clamped to an
					// older, shorter duration.
					this.progressBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title is
					// shown yet or it reads no_track, so an error message already shown is kept.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					String positionText;
					if(position != -1)
					{
						this.progressBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else
					{
						this.progressBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if(audioService.isPlaying())
						this.progressBar.postDelayed(progressRunnable, 1000L);
				}
				else
					this.progressBar.setProgress(0);
				this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							// Dragging still updates the time text when another playlist is
							// loaded, but it seeks only when the service holds this one.
							if(isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(formatTime(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			this.progressBar.setEnabled(false);
			this.progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Hands the current playlist to the manager, then asks it to write the JSON file; the manager
	 * reports with a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.action.SAVE", null, this, Audio442484_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442484_playlist.json");
		Audio442484_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void startTitleBlink()
	{
		if(titleBlinker != null)
			titleBlinker.start();
	}
	
	void resetTitleBlink()
	{
		// Does nothing until the time view has been found; it also makes the text visible so a
		// stopped blink never leaves it hidden.
		if(titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateModeIndicators()
	{
		// Reads the stored modes rather than the playlist's own, so the buttons match what the
		// menus show.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	@Override
	public void onItemClick(int paramInt)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if(paramInt < 0)
			return;
		playTrackAt(paramInt);
		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The group id says which action each entry runs and the item id carries the list
		// position; onContextItemSelected decodes both. Entries are added only for a valid
		// position, and the ringtone entry only on a device with a phone radio.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(ringtoneEnabled && isPhoneCapable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio442484_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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
		// Asks the shared checker whether the parent screen can be reached for the "material"
		// style.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
	{
		// 50 is the request code from requestWriteSettingsPermission. If the grant is there now,
		// the stored request goes on to the storage check; otherwise it is dropped. super runs in
		// every case.
		if(requestCode == 50)
			if(canWriteSettings())
			{
				if(pendingPermissionRequest != -1 && pendingPermissionSource != -1)
					requestSetAsSound(pendingPermissionRequest, pendingPermissionSource);
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionSource = -1;
			}
		super.onActivityResult(requestCode, resultCode, paramIntent);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View paramView)
	{
		if(paramView == null)
			return;
		int resourceID = paramView.getId();
		// Play hands this playlist to the service and starts at its current index, or 0 without a
		// playlist, with player type 0.
		if(resourceID == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent localIntent = new Intent(audioService.getPlayAction(), null, Audio442484.this, audioService.getClass());
				localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				startService(localIntent);
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if(resourceID == R.id.pause)
		{
			if(audioService != null)
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		}
		else if(resourceID == R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}
		else if(resourceID == R.id.prev)
		{
			// When the service holds this playlist the service moves to the previous track;
			// otherwise only the local playlist's cursor moves and the rows are redrawn, with
			// nothing played.
			if(isPlayingThisPlaylist())
			{
				Intent localIntent2 = new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(localIntent2);
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
				if(localAdapter != null)
					localAdapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(resourceID == R.id.next)
		{
			if(isPlayingThisPlaylist())
			{
				Intent localIntent1 = new Intent(this.audioService.getNextAction(), null, this, audioService.getClass());
				startService(localIntent1);
			}
			else if(playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
				if(localAdapter != null)
					localAdapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(resourceID == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(resourceID == R.id.indicator_repeat)
		{
			Playlist.RepeatMode localMode = getRepeatMode();
			// Each click moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
			// to OFF.
			switch(localMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem paramMenuItem)
	{
		// The item id is the list position; -1 goes straight to super. Known groups not shown in
		// the switch go to super as well, while a known group whose action does not happen still
		// ends at the return true below.
		int i = paramMenuItem.getItemId();
		if(i != -1)
		{
			switch(paramMenuItem.getGroupId())
			{
				case 12:
					// Group 12 queues a download of a cacheable, non-live track, through the bound
					// cache service when there is one and otherwise with a DOWNLOAD intent that
					// does not autoplay.
					if(playlist != null)
					{
						AudioItem localAudioItem4 = playlist.getItem(i);
						if(localAudioItem4 != null && localAudioItem4.isCacheable() && !localAudioItem4.type.isLive())
						{
							if(audioCacheService != null)
							{
								audioCacheService.queueDownload(localAudioItem4.uri);
								return true;
							}
							Intent localIntent3 = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							localIntent3.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", localAudioItem4.uri);
							localIntent3.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
							startService(localIntent3);
							return true;
						}
					}
					break;
				case 11:
					if(playlist != null)
					{
						AudioItem localAudioItem3 = playlist.getItem(i);
						if(localAudioItem3 != null && localAudioItem3.isCacheable() && !localAudioItem3.type.isLive())
						{
							// Group 11 downloads the track and then plays it. The PLAY intent
							// carries the track index, playlist id, manager prefix, title and a
							// PendingIntent that reloads the saved playlist. Each PendingIntent
							// gets a fresh request code, because PendingIntents with equal request
							// codes and equal intents (extras are not compared) would be merged.
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = localAudioItem3.title;
							Intent localIntent1 = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
							localIntent1.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", i);
							localIntent1.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
							if(playlist != null)
								localIntent1.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", playlist.id);
							localIntent1.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442484_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty())
								localIntent1.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
							Intent loadIntent = Audio442484_PlaylistManager.createLoadIntent(this, "Audio442484_playlist.json");
							localIntent1.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, localIntent1, 0);
							if(pendingIntent != null)
							{
								if(audioCacheService != null)
									audioCacheService.download(localAudioItem3.uri, false, true, pendingIntent);
								else
								{
									Intent localIntent2 = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									localIntent2.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", localAudioItem3.uri);
									localIntent2.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
									localIntent2.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(localIntent2);
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 19:
					if(playlist != null)
					{
						// Group 19 removes the track's file from the cache, directly or through a
						// DELETE intent to the cache service.
						AudioItem localAudioItem2 = playlist.getItem(i);
						if(localAudioItem2 != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteFromCache(localAudioItem2.uri);
								return true;
							}
							Intent localIntent2 = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							localIntent2.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", localAudioItem2.uri);
							startService(localIntent2);
							return true;
						}
					}
					break;
				case 13:
					// Group 13 cancels a running download; it needs the bound cache service, since
					// no intent fallback exists for it.
					if(playlist != null && audioCacheService != null)
					{
						AudioItem localAudioItem1 = this.playlist.getItem(i);
						if(localAudioItem1 != null)
						{
							audioCacheService.cancelDownload(localAudioItem1.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					// Groups 14 and 15 play the selected track the same way as a row click.
					playTrackAt(i);
					String eventAction = getEventName();
					String screenName = getActivityTitleForAnalytics();
					break;
				case 16:
					// Groups 16 and 17 pause or stop only when the selected row is the current
					// track of the playlist the service holds.
					if(this.audioService != null && this.playlist != null && playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(i))
					{
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent localIntent1 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(localIntent1);
						return true;
					}
					break;
				case 17:
					if(this.audioService != null && this.playlist != null && playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(i))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent localIntent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(localIntent2);
						return true;
					}
					break;
				case 18:
					// Group 18 starts the current track over by seeking to 0 and resets the
					// track's stored cache value to 0; for any other track only the stored value
					// is reset, which needs the cache service. The rows are redrawn only after one
					// of these changes.
					if(audioService != null && playlist != null)
					{
						boolean needNotify = false;
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
						{
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							needNotify = true;
							if(audioCacheService != null)
								audioCacheService.setIntValue(this.playlist.getUri(i), 0);
						}
						else if(audioCacheService != null)
						{
							needNotify = true;
							audioCacheService.setIntValue(this.playlist.getUri(i), 0);
						}
						if(needNotify)
						{
							RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
							if(localAdapter != null)
							{
								localAdapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 6:
					if(playlist != null)
					{
						AudioItem localAudioItem = playlist.getItem(i);
						if(localAudioItem != null)
						{
							localAudioItem.type.isLive();
							// Group 6 stores the item and opens progress dialog 3; onPrepareDialog
							// then starts the fetch that fills the info dialog.
							pendingTrackInfoItem = localAudioItem;
							showDialog(3);
						}
					}
					break;
				case 1:
					if(ringtoneEnabled)
					{
						// Set-as-sound actions first check the write-settings grant, then
						// requestSetAsSound checks storage permission; each step keeps the request
						// type and position in the pending fields.
						if(!canWriteSettings())
						{
							requestWriteSettingsPermission(1, i);
							return true;
						}
						requestSetAsSound(1, i);
						return true;
					}
					break;
				case 2:
					if(notificationEnabled)
					{
						if(!canWriteSettings())
						{
							requestWriteSettingsPermission(2, i);
							return true;
						}
						requestSetAsSound(2, i);
						return true;
					}
					break;
				case 3:
					if(alarmEnabled)
					{
						if(!canWriteSettings())
						{
							requestWriteSettingsPermission(3, i);
							return true;
						}
						requestSetAsSound(3, i);
						return true;
					}
					break;
				case 4:
					if(shareEnabled)
					{
						Intent localIntent = null;
						int errorMessageId;
						if(playlist != null)
						{
							String text;
							AudioItem localAudioItem = playlist.getItem(i);
							if(localAudioItem != null)
							{
								// Builds the same share text as the toolbar share, with the app
								// label as the fallback.
								text = buildNowPlayingText(localAudioItem);
								if(text.length() == 0)
									text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
								localIntent = new Intent("android.intent.action.SEND");
								localIntent.setType("text/plain");
								localIntent.putExtra("android.intent.extra.TEXT", text);
							}
							else
							{
								errorMessageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							errorMessageId = R.string.error_no_playlist;
							Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
						}
						if(localIntent != null)
						{
							startActivity(localIntent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(paramMenuItem);
			}
			return true;
		}
		else
			return super.onContextItemSelected(paramMenuItem);
	}
	
	/**
	 * Order matters: the music-control stub is inflated before the buttons are looked up, the
	 * RecyclerView is set up before any refreshAdapter call, and saved state is read before the
	 * playlist decision that depends on showingTrackInfo.
	 */
	@Override
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio442484_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if(viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id instead of taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			if(viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if(button != null)
			button.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(labelResId == -1)
			labelResId = ColorUtils.getLabelResId(this);
		boolean stateRestored = false;
		if(paramBundle != null)
		{
			showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
			// The bundle keys must match those written in onSaveInstanceState, including the
			// LastBad7Html spelling.
			lastBadHtml = paramBundle.getString("LastBad7Html");
			pendingTrackInfoItem = paramBundle.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
				stateRestored = true;
			trackInfoTitle = paramBundle.getString("TrackInfoTitle");
			trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
			trackInfoArtist = paramBundle.getString("TrackInfoArtist");
			trackInfoYear = paramBundle.getString("TrackInfoYear");
			trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
			trackInfoDescription = paramBundle.getString("TrackInfoDescription");
			trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
			statusText = paramBundle.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			progressVisible = paramBundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
			playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
		}
		Intent extras = getIntent();
		// The launch track is taken only on a fresh start, so recreating the activity does not
		// start it again.
		if(extras != null && paramBundle == null)
		{
			autoPlayTrack = extras.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = extras.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is not busy, an expandable playlist is requested from the saved file,
		// while a plain one is built from the resource arrays at once and shown.
		if(!Audio442484_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio442484_track_types, R.array.Audio442484_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// 0 when restoring a dialog or an interrupted fetch; otherwise one day.
				loadPlaylistFile(showingTrackInfo || stateRestored ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio442484/playlist_867437_245788_442484";
				expander = expander.fromResources(this, R.array.Audio442484_track_files, R.array.Audio442484_track_titles, R.array.Audio442484_track_descriptions, R.array.Audio442484_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// The manager is already busy, so its broadcast will deliver the playlist; only the
			// refresh state is set up, and progress shows if it is expanding.
			if(paramBundle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio442484_track_types, R.array.Audio442484_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio442484_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(d != null)
			displayRotation = d.getRotation();
		// -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}
	
	/**
	 * Dialog 2 is the track info box, whose inflated view is kept in trackInfoView for
	 * onPrepareDialog; dialog 3 is the indeterminate wait shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d;
		switch(id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
					{
						// OK and cancel both clear showingTrackInfo, so the dialog is not reopened
						// after a restore.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface paramAnonymousDialogInterface)
					{
						showingTrackInfo = false;
					}
				});
				d = builder.create();
				break;
			case 3:
			{
				ProgressDialog progressDialog = new android.app.ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface paramAnonymousDialogInterface)
					{
						// Cancelling the wait stops the fetch and removes the dialog so a later
						// request builds a new one.
						if(Audio442484.this.currentTask != null)
						{
							Audio442484.this.currentTask.cancel(true);
							Audio442484.this.currentTask = null;
							Audio442484.this.pendingTrackInfoItem = null;
							Audio442484.this.removeDialog(3);
						}
					}
				});
				d = progressDialog;
				break;
			}
			default:
				d = super.onCreateDialog(id);
		}
		return d;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu)
	{
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
		if(shareMenuEnabled)
		{
			MenuItem theMenu = paramMenu.findItem(R.id.share);
			if(theMenu != null)
			{
				theMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(theMenu != null)
				{
					theMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					theMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			paramMenu.removeItem(R.id.share);
		// The refresh item stays only when the playlist can be refreshed; a progress request made
		// before the menu existed is shown now.
		if(needRefreshAction)
		{
			refreshMenuItem = paramMenu.findItem(R.id.refresh);
			if(progressVisible)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			paramMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy()
	{
		// The info task is cancelled so its callback cannot post dialogs after the activity is
		// gone.
		if(currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem)
	{
		boolean handled = false;
		switch(paramMenuItem.getItemId())
		{
			// The scroll position is saved before the playlist is rebuilt, so refreshAdapter can
			// scroll back to it.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();
				String eventAction = getEventName();
				String screenName = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				// Scrolls only when the service holds this playlist and is not stopped; otherwise
				// a toast says there is no current track.
				if(isPlayingThisPlaylist() && !audioService.isStopped())
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
			{
				// The shuffle items leave handled false, so super still runs for them and its
				// result is returned.
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;
			}
			case R.id.repeat_mode_off:
				// The repeat items take effect only when a playlist is loaded; without one they
				// fall through to super.
				if(playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
					break;
				}
				break;
			case R.id.stop:
				if(audioService != null)
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				handled = true;
				break;
			// Prefers the service's loaded track, then the playlist's current item, then a
			// fallback built from the app's label.
			case R.id.share:
			{
				// When the service has a track prepared, its now-playing text is used unless it
				// reads no_track, and a web uri of the playing item is appended after a space.
				String playingTitle, text = "";
				if(audioService != null && audioService.isPrepared())
				{
					playingTitle = audioService.getNowPlayingText();
					if(playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, playingTitle);
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasWebUri())
					{
						if(text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildNowPlayingText(audioItem);
				}
				// An empty text falls back to the listening_to string with the app's label.
				if(text.length() == 0)
					text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
				Intent localIntent = new Intent("android.intent.action.SEND");
				localIntent.setType("text/plain");
				localIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity(localIntent);
				handled = true;
				break;
			}
		}
		if(!handled)
		{
			if(super.onOptionsItemSelected(paramMenuItem))
				return true;
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it when the activity is
		// recreated for a configuration change.
		activityPaused = false;
	}
	
	@Override
	protected void onPrepareDialog(int paramInt, Dialog paramDialog)
	{
		super.onPrepareDialog(paramInt, paramDialog);
		// Dialog 2 refills every row from the trackInfo fields; a row whose value is null or empty
		// hides its heading, divider and text.
		if(paramInt == 2)
		{
			// Skipped when the dialog is not meant to show or its view was never inflated.
			if(!showingTrackInfo || trackInfoView == null)
				return;
			TextView theTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if(theTextView != null)
				theTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			View theHeading = trackInfoView.findViewById(R.id.artist_heading);
			View theView = trackInfoView.findViewById(R.id.artist_line);
			theTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if(theHeading != null)
					theHeading.setVisibility(View.VISIBLE);
				if(theView != null)
					theView.setVisibility(View.VISIBLE);
				if(theTextView != null)
				{
					theTextView.setText(trackInfoArtist);
					theTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(theHeading != null)
					theHeading.setVisibility(View.GONE);
				if(theView != null)
					theView.setVisibility(View.GONE);
				if(theTextView != null)
					theTextView.setVisibility(View.GONE);
			}
			theHeading = trackInfoView.findViewById(R.id.album_heading);
			theView = trackInfoView.findViewById(R.id.album_line);
			theTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if(theHeading != null)
					theHeading.setVisibility(View.VISIBLE);
				if(theView != null)
					theView.setVisibility(View.VISIBLE);
				if(theTextView != null)
				{
					theTextView.setText(trackInfoAlbum);
					theTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(theHeading != null)
					theHeading.setVisibility(View.GONE);
				if(theView != null)
					theView.setVisibility(View.GONE);
				if(theTextView != null)
					theTextView.setVisibility(View.GONE);
			}
			theHeading = trackInfoView.findViewById(R.id.year_heading);
			theView = trackInfoView.findViewById(R.id.year_line);
			theTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if(theHeading != null)
					theHeading.setVisibility(View.VISIBLE);
				if(theView != null)
					theView.setVisibility(View.VISIBLE);
				if(theTextView != null)
				{
					theTextView.setText(trackInfoYear);
					theTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(theHeading != null)
					theHeading.setVisibility(View.GONE);
				if(theView != null)
					theView.setVisibility(View.GONE);
				if(theTextView != null)
					theTextView.setVisibility(View.GONE);
			}
			theHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			theView = trackInfoView.findViewById(R.id.shoutcast_line);
			theTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if(theHeading != null)
					theHeading.setVisibility(View.VISIBLE);
				if(theView != null)
					theView.setVisibility(View.VISIBLE);
				if(theTextView != null)
				{
					theTextView.setText(trackInfoShoutcast);
					theTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(theHeading != null)
					theHeading.setVisibility(View.GONE);
				if(theView != null)
					theView.setVisibility(View.GONE);
				if(theTextView != null)
					theTextView.setVisibility(View.GONE);
			}
			theHeading = trackInfoView.findViewById(R.id.description_heading);
			theView = trackInfoView.findViewById(R.id.description_line);
			theTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if(theHeading != null)
					theHeading.setVisibility(View.VISIBLE);
				if(theView != null)
					theView.setVisibility(View.VISIBLE);
				if(theTextView != null)
				{
					theTextView.setText(trackInfoDescription);
					theTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null)
					{
						// Posted so the scroll runs after layout, when the description's height is
						// known and the saved offset can be reached.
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
				if(theHeading != null)
					theHeading.setVisibility(View.GONE);
				if(theView != null)
					theView.setVisibility(View.GONE);
				if(theTextView != null)
					theTextView.setVisibility(View.GONE);
			}
		}
		else if(paramInt == 3)
		{
			final AudioItem localAudioItem = pendingTrackInfoItem;
			if(localAudioItem != null)
			{
				// A live stream is fetched as stream metadata from its uri, unless that uri equals
				// lastBadHtml, in which case the dialog opens at once with empty metadata.
				if(localAudioItem.type.isLive())
				{
					if(!isDifferentFromLastHtml(localAudioItem.uri))
					{
						TrackMetadata localShoutcastMetadata = TrackMetadata.empty();
						showTrackInfo(localAudioItem, localShoutcastMetadata);
						return;
					}
					this.pendingTrackInfoItem = localAudioItem;
					MetadataFetchTask localShoutcastInfoTask = new MetadataFetchTask(new Audio442484$16(this, localAudioItem));
					this.currentTask = localShoutcastInfoTask;
					localShoutcastInfoTask.execute(new String[]
						{ localAudioItem.uri });
				}
				else
				{
					this.pendingTrackInfoItem = localAudioItem;
					TrackInfoCallback localMetadataFetchListener = new Audio442484$17(this, localAudioItem);
					// Non-live items use an asset reader when bundled in the APK and a remote
					// reader on the uri otherwise.
					if(localAudioItem.isAsset())
					{
						AssetInfoTask localAssetFileInfoTask = new AssetInfoTask(localMetadataFetchListener);
						currentTask = localAssetFileInfoTask;
						try
						{
							String title = localAudioItem.uri;
							String path = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder plus the uri, e.g. folder
							// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
							// leaves the uri as it is.
							if(path != null && !"".equals(path))
								title = path + "/" + title;
							AssetManager assetManager = getAssets();
							AssetFileDescriptor fd = assetManager.openFd(title);
							localAssetFileInfoTask.execute(new AssetFileDescriptor[]{fd});
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the task is dropped and the info
							// dialog shows the item alone. This is posted, not done inside
							// onPrepareDialog.
							e.printStackTrace();
							currentTask = null;
							pendingTrackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Audio442484$18(this, localAudioItem));
							}
						}
					}
					else
					{
						StreamInfoTask localReleaseInfoTask = new StreamInfoTask(localMetadataFetchListener);
						currentTask = localReleaseInfoTask;
						localReleaseInfoTask.execute(new String[]
							{ localAudioItem.uri });
					}
				}
			}
			else if(handler != null)
			{
				// There is no item to fetch, for example after a restore without one, so the
				// progress dialog is closed and the error toast shown.
				handler.post(new Audio442484$19(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu paramMenu)
	{
		// Checks the shuffle and repeat submenu items that match the stored modes; repeat defaults
		// to the off item for OFF or any unknown value.
		MenuItem theMenuItem = paramMenu.findItem(R.id.shuffle_mode);
		SubMenu theSubMenu;
		if(theMenuItem != null)
		{
			theSubMenu = theMenuItem.getSubMenu();
			if(theSubMenu != null)
			{
				theMenuItem = theSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(theMenuItem != null)
					theMenuItem.setChecked(true);
			}
		}
		theMenuItem = paramMenu.findItem(R.id.repeat_mode);
		if(theMenuItem != null)
		{
			theSubMenu = theMenuItem.getSubMenu();
			if(theSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemID = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				theMenuItem = theSubMenu.findItem(itemID);
				if(theMenuItem != null)
				{
					theMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(paramMenu);
	}
	
	@Override
	public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
	{
		// Codes 1 to 3 come from requestSetAsSound and map to sound types 1, 2 and 4. A denied or
		// empty result does nothing, and the pending fields are cleared in every case, including
		// codes passed to super.
		switch(paramInt)
		{
			case 1:
				if(paramArrayOfInt.length > 0 && paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionSource, 1);
				break;
			case 2:
				if(paramArrayOfInt.length > 0 && paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionSource, 2);
				break;
			case 3:
				if(paramArrayOfInt.length > 0 && paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionSource, 4);
				break;
			default:
				super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionSource = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Coming back to an expandable playlist, the manager's status decides the next step:
		// EXPANDED rebuilds from resources, SAVED reloads the file with a one-day maximum age.
		if(playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus localStatus = Audio442484_PlaylistManager.readStatus(this);
			if(localStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(localStatus == PlaylistStatus.SAVED)
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle paramBundle)
	{
		super.onRestoreInstanceState(paramBundle);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle paramBundle)
	{
		super.onSaveInstanceState(paramBundle);
		// The pending item is saved only while a fetch is running, so a restore restarts it
		// through the stateRestored path in onCreate.
		if(pendingTrackInfoItem != null)
			paramBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		paramBundle.putString("LastBad7Html", lastBadHtml);
		paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the open dialog; otherwise the last stored value is
		// saved.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		paramBundle.putString("TrackInfoTitle", trackInfoTitle);
		paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		paramBundle.putString("TrackInfoArtist", trackInfoArtist);
		paramBundle.putString("TrackInfoYear", trackInfoYear);
		paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		paramBundle.putString("TrackInfoDescription", trackInfoDescription);
		paramBundle.putBoolean("StartProgressWhenActionReady", progressVisible);
		paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		paramBundle.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read again on each start, since the setting may have changed while
		// the screen was hidden.
		playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound only once per start; onStop clears the flags so the next onStart
		// binds again.
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent localIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
			localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(localIntent, audioServiceConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Receivers are registered on the local broadcast manager and only when their field is
		// null, so each is registered once between onStart and onStop.
		if(audioServiceReceiver == null)
		{
			IntentFilter localIntentFilter1 = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
			localIntentFilter1.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter1.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
			localIntentFilter1.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
			localIntentFilter1.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
			localIntentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter1);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter localIntentFilter1 = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			localIntentFilter1.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			localIntentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio442484.SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, localIntentFilter1);
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter localIntentFilter1 = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localIntentFilter1.addAction("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localIntentFilter1.addAction("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntentFilter1.addAction("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntentFilter1.addAction("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.ERROR");
			localIntentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio442484.PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter1);
		}
		// Refreshes the controls from the current service reference; onServiceConnected does it
		// again once the bind completes.
		bindPlayerControls();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// onServiceConnected starts the blink again when the screen comes back paused.
		resetTitleBlink();
		// The playlist is saved when leaving unless the manager is already saving it.
		if(playlistExpandable && !Audio442484_PlaylistManager.isSaving(this))
			savePlaylist();
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// Unbinding comes after cancelling the cache task, and the flags are reset so onStart
		// binds again.
		if(serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The views are dropped and looked up again after the next start.
		trackTitleView = null;
		progressBar = null;
		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColorIndex)
	{
		// -1 means no swatch color, so the controls background is left alone; the theme colors are
		// applied in either case.
		if(swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(themeColorIndex);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context paramContext, Intent paramIntent)
		{
			isAudioCacheEnabled();
		}
	}
	
	// Brings the cache state of each playlist track in line with the cached files and the player state
	final class CacheStateTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute, since doInBackground reads every field through it.
		 */
		Audio442484 activity;
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Nothing is reconciled without both a playlist and a cache service, and the task then
			// reports no change.
			if(playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean isPlaylistTrackLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistTrackLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each track, so cancelling in onStop ends it
					// early.
					for(int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null)
						{
							String sourceUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentItem);
							if(activity.audioCacheService.contains(sourceUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
								if(cacheItem.cached)
								{
									// A cached flag is cleared when caching is off or the file is
									// gone.
									if(!(cacheEnabled && activity.cachedFileExists(sourceUri)))
									{
										activity.audioCacheService.setCached(sourceUri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED track is marked cached if its file is present,
									// and set back to NONE otherwise.
									if(cacheEnabled && activity.cachedFileExists(sourceUri))
										activity.audioCacheService.setCached(sourceUri, true);
									else
										activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, QUEUED tracks are queued again; PLAYING
								// or STREAMING states on a track that is not the service's current
								// one become STOPPED.
								if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(audioItem.isCacheable() && !audioItem.type.isLive())
										activity.audioCacheService.queueDownload(audioItem.uri);
								}
								else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistTrackLoaded || !isCurrentTrack))
								{
									activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED; when
							// it is stopped the continue skips it and the change flag stays as it
							// was.
							if(isPlaylistTrackLoaded && isCurrentTrack)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.PLAYING);
								}
								else if(activity.audioService.isPaused())
									activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.PAUSED);
								else
									continue;
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the cached-flag and DOWNLOADED rules run; play
					// states are left as they are.
					int trackCount = activity.playlist.size();
					changed = false;
					for(int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null)
						{
							String sourceUri = audioItem.uri;
							if(activity.audioCacheService.contains(sourceUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
								if(cacheItem.cached)
								{
									if(cacheEnabled && activity.cachedFileExists(sourceUri))
										continue;
									activity.audioCacheService.setCached(sourceUri, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if(cacheEnabled && activity.cachedFileExists(sourceUri))
										activity.audioCacheService.setCached(sourceUri, true);
									else
										activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean done = (Boolean) o;
			// The list is redrawn only when the task ran to the end and changed something.
			if(!this.isCancelled() && done && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context paramContext, Intent paramIntent)
		{
			String action = paramIntent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so another playlist's
			// playback leaves these controls alone.
			if(!isPlayingThisPlaylist())
				return;
			if("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
			{
				String localState = paramIntent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				int theType = paramIntent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(localState);
				switch(state)
				{
					// Preparing shows the new title and the pause button and resets the progress
					// before playback starts.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if(progressBar != null)
							progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						resetTitleBlink();
						// On stop a title other than no_track is cleared to an empty string.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						shouldUpdateControls();
						// Rebinding on Playing restarts the once-a-second position poll.
						bindPlayerControls();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the rows and reruns the cache sync so row states
				// follow the player.
				RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
				if(localAdapter != null)
					localAdapter.notifyDataSetChanged();
				startCacheSync();
			}
			else if("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
			{
				if(progressBar != null)
				{
					int position = paramIntent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else
					logPlayerState();
			}
			else if("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				shouldShowNowPlayingText();
				String theText = paramIntent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped, new text is blanked
				// unless the title already reads no_track.
				if(theText == null || theText.length() == 0)
					theText = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
					theText = "";
				setTrackTitle(theText);
			}
			else if("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
			{
				// A non-null error message is shown in the title view.
				String theErrorMessage = paramIntent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
				if(theErrorMessage != null)
					setTrackTitle(theErrorMessage);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context paramContext, Intent paramIntent)
		{
			AudioService audioService;
			boolean playPlaylist;
			String theAction;
			theAction = paramIntent.getAction();
			// Whether the service should take the new playlist is decided before the swap: it
			// should when it has no playlist or holds the old one. playPlaylist can only be true
			// with a service, so the later setPlaylist call has one.
			if("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(theAction))
			{
				playPlaylist = false;
				audioService = Audio442484.this.audioService;
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					playPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// The playlist from the manager takes over the stored repeat and shuffle modes in
				// place of its own, is synced to the service, shown and written back to the file.
				Playlist filePlaylist = Audio442484_PlaylistManager.getCurrentPlaylist();
				if(filePlaylist != null)
				{
					playlist = filePlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					if(playPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldUpdateControls();
					bindPlayerControls();
					logPlayerState();
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startTitleBlink();
					isAudioCacheEnabled();
				}
			}
			else if("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(theAction))
				expandPlaylist();
			else if("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(theAction))
			{
				// Same swap as PLAYLIST_LOADED except there is no save here, since the expand
				// request itself asked the manager to save; the refresh progress is hidden even
				// when no playlist arrived.
				playPlaylist = false;
				audioService = Audio442484.this.audioService;
				if(audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					playPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode newMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio442484_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = newMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if(playPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isAudioCacheEnabled();
				}
				hideRefreshProgress();
			}
			else if("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(theAction))
			{
			}
			else if("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.ERROR".equals(theAction))
			{
				// Only an expanding error hides the refresh progress; saving and loading errors
				// are ignored. valueOf throws if STATUS names no PlaylistStatus.
				String theValue = paramIntent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				if(theValue != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(theValue);
					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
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
		public void onReceive(Context paramContext, Intent paramIntent)
		{
			String theAction = paramIntent.getAction();
			if(!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(theAction))
				"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(theAction);
		}
	}
}
