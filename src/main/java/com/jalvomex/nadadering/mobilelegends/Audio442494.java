/*
 * Shows one playlist of audio tracks with playback controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks download state per row. The playlist is
 * either built at once from resource arrays or requested from Audio442494_PlaylistManager, which
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist, a
 * refreshed list and a handover to the service. Button, menu and row actions become intents sent
 * to the services. The audio service reports state, position and title changes back through
 * AudioServiceReceiver. onStart binds both services and registers the three receivers, and onStop
 * undoes each of these steps, so any field taken from a service may be null between those calls.
 * CacheSyncTask reconciles each row's cache entry with the files on disk and with the playing
 * track on a background thread, while shuffle and repeat modes live in shared preferences and are
 * re-read whenever they are needed.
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
 * The activity is its own click listener for the control buttons, and also receives
 * PlaylistAdapter's row taps and context-menu callbacks, so every user action on the screen ends
 * up in one of the handlers below.
 */
public class Audio442494 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Request codes passed to ActivityCompat.requestPermissions and kept in pendingPermissionType;
	 * onRequestPermissionsResult and setRingtoneWithPermission map each one back to the matching
	 * RingtoneManager type.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;

	/**
	 * Defaults used when the shared preferences hold no stored repeat or shuffle mode yet.
	 */
	private static final Playlist.RepeatMode DEFAULT_REPEAT = Playlist.RepeatMode.OFF;
	private static final Playlist.ShuffleMode DEFAULT_SHUFFLE = Playlist.ShuffleMode.SEQUENTIAL;

	private static boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; it is consulted by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;

	/** Provides access to the audio service after it binds. */
	private AudioService audioService;

	/** Receiver for broadcasts issued by the audio service */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True only between the cache connection's onServiceConnected and onStop or a disconnect;
	 * onStop unbinds only when it is set.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/** Receiver for responses from the ringtone service */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Receiver for responses from the playlist manager */
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The most recently started sync task, held so onStop can cancel it when the screen stops.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Dialog view for the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; its scroll position is read in onSaveInstanceState.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Track info texts filled by fillTrackInfo, shown by onPrepareDialog and written to and read
	 * back from the instance-state bundle, so a recreated screen can show the same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched, and the running fetch task; both are cleared when
	 * the info arrives, when the progress dialog is cancelled and in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	volatile String lastBadHtml;

	/**
	 * True when the playlist has to go through the playlist manager rather than being built
	 * directly; it decides whether the playlist is saved in onStop and reloaded or re-expanded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, or null when the menu has not been built yet or the item was removed;
	 * startRefreshAnimation and stopRefreshAnimation act on it only when it is set.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that a refresh animation was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
	 * clear it, and it survives recreation through the saved state.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private CacheBinding pendingLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int labelResId = -1;

	/**
	 * Ringtone action waiting on a permission step: the request type and the row index. -1 in both
	 * means nothing is pending, and every path that ends the permission flow resets them to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;

	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * A single toast reused by showToast, so a new message replaces the text of the one already on
	 * screen instead of queuing another.
	 */
	private Toast toast = null;

	/**
	 * Icon colours: primaryIconColor is used for the main controls, the texts and active mode
	 * indicators, tintColor for inactive shuffle and repeat indicators. applyThemeColors replaces
	 * both during onCreate.
	 */
	private int primaryIconColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * serviceBinding keeps onStart from issuing a second bind while one is already under way;
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnToolbar = true;

	/**
	 * Whether the next blink tick should show the current-time label; it flips on every tick.
	 */
	private boolean blinkState = false;

	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread, where
	 * the dialog calls need to happen.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index requested by the launching intent, or -1; it is consumed once, by whichever of
	 * onServiceConnected or refreshPlaylistView runs with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection the activity keeps the service, refreshes the controls, restarts the blink for
	 * a paused track, and then decides whose playlist the service keeps before running any pending
	 * autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; a null result still gets
			// through refreshPlaybackUi, because each use below checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Refresh the UI
			refreshPlaybackUi();

			// If we are paused, blink can commence
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			// If we have a playlist of our own, set the service to use it.
			if (playlist != null && audioService != null) {
				Playlist loadedPlaylist = audioService.getPlaylist();
				// Three cases: a service with no or an empty playlist is given ours; a service
				// already holding the same playlist is kept, and the activity adopts the service's
				// instance so both share one current index and player state; a service playing a
				// different playlist is left alone.
				if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(loadedPlaylist)) {
					playlist = loadedPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(loadedPlaylist);
				}
				// A track index from the launching intent wins over autoPlayFirst. Both are
				// cleared after one use, so a later reconnect does not restart playback. As in
				// refreshPlaylistView, it starts only when the service is stopped, or paused on
				// another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Runs after the playlist decision so the indicators match the stored modes once the
			// service is known.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache file calls run before startCacheSync, so the sync task works on the
			// entries as they stand after both calls.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.useCache("audio_cache.dat");
			cacheService.mergeCache("Audio442494_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// pendingLoader is only ever cleared here.
			pendingLoader = null;
		}
	};

	/**
	 * Blinks the current-time label while playback is paused: each tick toggles its visibility,
	 * and stopBlink leaves it visible again.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {

				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);

				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Keeps the seek bar and time label in step with playback. Each run reads the service position
	 * and re-posts itself 1000 ms later only while the service is playing, so the chain ends by
	 * itself after a pause or stop and is restarted from refreshPlaybackUi.
	 */
	private Runnable progressTicker = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 means the service has none, so the label falls back to 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// schedule task
					seekBar.postDelayed(progressTicker, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442494_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Uses the shared static checker with the "material" key to decide whether the parent screen
	 * can be navigated to.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Yields "audio_event": "Audio" lower-cased to "audio" plus the "_event" suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Sets up the controls and list, restores saved state, reads the launch request, and then
	 * obtains the playlist either synchronously from resources or asynchronously through the
	 * playlist manager. The services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio442494_activity_title);

		// The music controls are inflated into the stub; setInflatedId(-1), the value of
		// View.NO_ID, lets the inflated layout keep its own id.
		ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
		if (stubView != null) {
			stubView.setLayoutResource(R.layout.music_controls);
			stubView.setInflatedId(-1);
			View inflatedView = stubView.inflate();
			if (inflatedView == null) {
				stubView.setVisibility(View.GONE);
			}
		}

		// Configure the media button callbacks

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleToggleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleToggleButton != null)
			shuffleToggleButton.setOnClickListener(this);

		ImageButton repeatToggleButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatToggleButton != null)
			repeatToggleButton.setOnClickListener(this);

		// The list must exist before any playlist is shown, because refreshPlaylistView returns
		// early without it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks a label not yet resolved.
		if (labelResId == -1) {
			labelResId = ColorUtils.getLabelResId(this);
		}

		// True when the track info dialog was showing or a fetch was pending before recreation; in
		// either case the playlist load below is asked with a maximum age of 0 instead of one day.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// These keys must stay identical to the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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

			// The saved title is put back at once, so the control bar shows it before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// Check whether a track should be played automatically. A recreated screen does not read
		// the launch request again, so it is not replayed.
		Intent i = getIntent();
		// Only a fresh launch reads the extra; the default -1 means no track is requested.
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		// Each creation starts without first-track autoplay; only a launch track index starts
		// playback on its own.
		this.autoPlayFirst = false;

		// When the manager is idle the activity decides the path itself: an expandable playlist is
		// requested through loadPlaylist, otherwise it is built right here from the resource
		// arrays. When the manager is already busy, as after a rotation during a load, no second
		// request is sent and the result arrives through PlaylistManagerReceiver.
		if (!Audio442494_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio442494_track_types, R.array.Audio442494_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The age limit is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, unless track info was
				// showing or being fetched, which asks with 0.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// The playlist takes the fixed path, a source of AUTOMATIC, the stored shuffle and
				// repeat modes, and this class as owner; expandPlaylist fills a playlist built the
				// same way.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio442494/playlist_867437_245788_442494";
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio442494_track_files, R.array.Audio442494_track_titles, R.array.Audio442494_track_descriptions, R.array.Audio442494_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// A recreated screen already restored these flags from the bundle, so only a fresh
			// start recomputes them.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio442494_track_types, R.array.Audio442494_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio442494_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume controls should always affect the music audio level.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation is kept in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.lastRotation = display.getRotation();

		// White is the marker for having no toolbar swatch yet, so the icon colours come from the
		// toolbar theme.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
	 * the playlist from resources.
	 */
	private void loadPlaylist(long maxAge) {
		// Tell the playlist manager to asynchronously
		// try to load the playlist.  It answers with a local broadcast.

		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.action.LOAD", null, this, Audio442494_PlaylistManager.class);

		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442494_playlist.json");
		// The maximum age is in milliseconds; onCreate passes one day, or 0, and onRestart passes
		// one day.
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; onPrepareDialog fetches stream
	 * metadata only in that case and otherwise shows the info without it.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Sets the dialog fields from an item and the metadata fetched for it. Artist, album and year
	 * are always set to empty, so onPrepareDialog hides those sections for items described here.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metaData) {
		String shoutcastText;
		// The check against TrackMetadata.empty() compares references, so only that exact object
		// counts as the empty case.
		if (metaData != null && metaData != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			// With an item title of "Radio" and a song title of "Song", the result is "Radio", two
			// line separators, then "Song"; an empty song title leaves just "Radio".
			trackInfoTitle = metaData.getSongTitle().length() > 0 ? item.title + newLine + newLine + metaData.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
			.append(getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
			.append(newLine)
			.append(getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners))
			.append(newLine)
			.append(getString(R.string.metadata_peak_listeners, metaData.peakListeners))
			.append(newLine)
			.append(getString(R.string.metadata_max_listeners, metaData.maxListeners))
			.append(newLine)
			.append(getString(R.string.metadata_bitrate, metaData.bitrate))
			.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		// The stream block lists online or offline status (any non-zero status counts as online),
		// current and unique listeners, peak, maximum and bitrate, one per line.
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called with fetched metadata. The pending fields are cleared at once, so a cancel no longer
	 * finds a task, while the dialog switch is posted to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metaData) {

		pendingTask = null;
		pendingItem = null;

		if (this.handler != null) {
			Runnable showDialog = new Runnable() {
				@Override
				public final void run() {
					// The order matters: the progress dialog goes first, then the fields are
					// filled and showingTrackInfo set, because showDialog(2) runs onPrepareDialog,
					// which reads them.
					removeDialog(3);
					fillTrackInfo(item, metaData);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			};

			this.handler.post(showDialog);
		}
	}

	/**
	 * The time labels and the title are looked up lazily; onStop clears titleView, and after that
	 * the next call finds the view again.
	 */
	private void setCurrentTimeText(String text) {

		if (this.currentTimeView == null)
			this.currentTimeView = (TextView) findViewById(R.id.time_current);

		if (this.currentTimeView != null)
			this.currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {

		if (this.totalTimeView == null)
			this.totalTimeView = (TextView) findViewById(R.id.time_total);

		if (this.totalTimeView != null)
			this.totalTimeView.setText(text);
	}

	/**
	 * Every title shown also goes into statusText, which is saved across recreation and compared
	 * with the no_track text elsewhere.
	 */
	private void setTrackTitle(String title) {

		statusText = title;

		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	/**
	 * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is being
	 * fetched; the same literal ids are used with showDialog and removeDialog throughout this
	 * class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it each
			// time the dialog is shown, and onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
			// a fresh one and prepares it again, which starts a new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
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
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For dialog 2 this copies the track info fields into the view; for dialog 3 it starts the
	 * fetch that will later call showTrackInfo. Preparing the progress dialog is therefore what
	 * triggers the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: {
			// Each of the five sections follows one rule: an empty or null field hides its
			// heading, divider and text, and a non-empty one shows all three with the text set.
			if (showingTrackInfo && trackInfoView != null) {

				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					// Hide the artist views
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (content != null) content.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (content != null) {
						content.setText(trackInfoArtist);
						content.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				content = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (content != null) content.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (content != null) {
						content.setText(trackInfoAlbum);
						content.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				content = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (content != null) content.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (content != null) {
						content.setText(trackInfoYear);
						content.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (content != null) content.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (content != null) {
						content.setText(trackInfoShoutcast);
						content.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				content = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (content != null) content.setVisibility(View.GONE);
				} else {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (content != null) {
						content.setText(trackInfoDescription);
						content.setVisibility(View.VISIBLE);

						// Restore the previous scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog has laid out its
						// content; trackInfoScrollY is reset to 0 for newly fetched info and
						// restored from the bundle after recreation.
						if (scrollView != null) {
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
			break;
		}
		case 3: {
			// Three sources: live streams get stream metadata, bundled assets are read from an
			// asset file descriptor, and everything else is read from its URI.
			final AudioItem item = pendingItem;
			// With no pending item, as after recreation without a fetch, the progress dialog is
			// removed and the error toast shown on a later message, not during its own prepare.
			if (item == null) {
				if (this.handler != null) {
					this.handler.post(new Audio442494$19(this));
				}
			} else if (item.type.isLive()) {
				// A live item whose URI equals lastBadHtml skips the fetch and shows the info with
				// empty metadata.
				if (isNewHtml(item.uri)) {
					pendingItem = item;
					MetadataFetchTask.DownloadListener callback = new Audio442494$16(this, item);

					MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
					pendingTask = metadataFetchTask;
					metadataFetchTask.execute(item.uri);
				} else {
					showTrackInfo(item, TrackMetadata.empty());
				}
			} else {
				// Get metadata from the audio file
				pendingItem = item;
				// Asset and stream reads share one callback, which delivers the result for this
				// item.
				TrackInfoCallback callback = new Audio442494$17(this, item);

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					pendingTask = assetTask;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder, when set, prefixes the asset path: a folder of
						// "music" and a URI of "a.mp3" open "music/a.mp3".
						if (folder != null && !"".equals(folder))
							path = folder + "/" + path;

						assetTask.execute(getAssets().openFd(path));
					} catch (IOException e) {
						// When the asset cannot be opened, the pending fields are cleared and a
						// runnable for this item is posted to the main thread instead of running
						// inside the prepare call.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;

						if (this.handler != null) {
							this.handler.post(new Audio442494$18(this, item));
						}
					}
				} else {
					StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
					pendingTask = streamInfoTask;
					streamInfoTask.execute(item.uri);
				}
			}
			break;
		}
		}
	}

	/**
	 * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync() {
		// Each call starts a new task and gives it this activity, whose playlist and services it
		// reads from its background thread.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Shows the current playlist in the list, creating the adapter the first time and swapping the
	 * playlist afterwards, then starts a cache sync, scrolls to the saved position and runs any
	 * pending autoplay.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio442494);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter)this.recyclerView.getAdapter());
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
		startCacheSync();

		// listIndex is written by savePlaylistState into this activity's own preferences, which
		// differ from the named file used by getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(position);
		}

		// Autoplay only begins when the service is stopped, or paused on another playlist. For
		// example, with autoPlayTrack of 3 and the service paused on a different playlist, track 3
		// plays; with the service playing, nothing starts, yet both flags are still cleared, so a
		// later call will not start it.
		if (this.playlist != null && audioService != null) {
			boolean playingThisPlaylist = false;
			if (autoPlayTrack >= 0) {
				playingThisPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				playingThisPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Builds the toolbar menu. The share item is moved onto the toolbar or removed, and the
	 * refresh item is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOnToolbar) {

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

		// The refresh item can only be found now, so an animation requested earlier through
		// progressWhenReady is started here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Shuffle on keeps the current drawable and tints it with the primary colour; any other mode
	 * resets the drawable and uses the dimmer tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {

		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null) return;

		switch (mode) {
		case SHUFFLE:
			button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
			break;
		case SEQUENTIAL:
		default:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		}

	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, saves it, and
	 * optionally shows a toast. When both refer to the same instance, as after onServiceConnected
	 * adopted it, hasSameOrder should find the order unchanged, so the second shuffle is skipped
	 * and the list is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {

			// If we are not the same playlist, reshuffle
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back; commit
		// writes synchronously before the toast.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
	 * the primary colour; OFF shows the plain drawable in the dimmer tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {

		ImageView repeatToggleButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatToggleButton == null) return;

		switch (mode) {
		case ONE_TRACK:
			repeatToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatToggleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			repeatToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatToggleButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			repeatToggleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
			break;
		case OFF:
		default:
			repeatToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatToggleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			break;
		}

	}

	/**
	 * Sets the repeat mode on the service and the playlist, updates the icon, and stores the enum
	 * name under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);

		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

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

	/**
	 * Both modes come from getShuffleMode and getRepeatMode, that is from the stored preferences.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Handles toolbar actions; result stays false for the shuffle items and for repeat items
	 * without a playlist, so those items are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch(item.getItemId()) {

		// The list position is saved before the playlist is rebuilt from resources; the new
		// playlist arrives through the PLAYLIST_EXPANDED broadcast.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		// Scrolling needs the service to be on this playlist and not stopped; otherwise a toast
		// says there is no current track.
		case R.id.goto_current_track:
			if (isPlayingThisPlaylist() && !audioService.isStopped()) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
				result = true;
				break;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		// Share text for a prepared service is the formatted listening text of the now-playing
		// title, followed by a space and the item's web URI when it has one; without a prepared
		// service it describes the playlist's current item.
		case R.id.share:
			String shareText = "";
			if (this.audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null && nowPlayingItem.hasWebUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += nowPlayingItem.uri;
				}
			} else {
				if (this.playlist != null) {
					int index = this.playlist.getCurrentIndex();
					if (index != -1) {
						shareText = buildTrackText(this.playlist.getCurrentItem());
					}
				}
			}
			// When nothing could be described, the text falls back to the screen's label.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(sendIntent);
			result = true;
			break;

		}
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMode = shuffleMenuItem.getSubMenu();
			if (shuffleMode != null) {
				MenuItem modeItem = shuffleMode.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMode = repeatItem.getSubMenu();
			if (repeatMode != null) {
				int menuItemId = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
				}
				MenuItem repeatModeItem = repeatMode.findItem(menuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each entry encodes its action as the group id and the row index as the item id;
	 * onContextItemSelected decodes both. The ringtone entry is offered only when the device
	 * reports telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Runs the action picked from a row's context menu: the group id selects the action and the
	 * item id is the row index. Items with an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id tells which context menu action was chosen
		switch (item.getGroupId()) {
		// The progress dialog's prepare step starts the fetch for pendingItem, so the item must be
		// set before showDialog(3).
		case 6: // track info
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLive();
					this.pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;

		case 1: // ringtone
			if (this.ringtoneEnabled) {
				// Two permission steps: the system-settings grant is asked first when it is
				// missing, and the storage permission follows in setRingtoneWithPermission.
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_RINGTONE, index);
				} else {
					requestSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, index);
				}
			}
			return true;

		case 2: // notification sound
			if (this.notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
				} else {
					requestSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, index);
				}
			}
			return true;

		case 3: // alarm sound
			if (this.alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_ALARM, index);
				} else {
					requestSettingsPermission(PERMISSIONS_REQUEST_ALARM, index);
				}
			}
			return true;

		case 4: // share
			if (this.shareEnabled) {
				Intent sendIntent = null;

				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);

					if (audioItem != null) {
						String shareText = buildTrackText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
						}
						sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			return true;

		// Builds a play request that the cache service fires after the download finishes. The
		// request carries the track index, the playlist id, the manager prefix, the title and a
		// load intent, so the audio service can load the playlist when it starts.
		case 11: // download and play
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					// Each PendingIntent gets its own request code from IdGenerator, so two
					// downloads do not collapse into one PendingIntent and overwrite each other's
					// extras.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442494_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
					}
					Intent loadIntent = Audio442494_PlaylistManager.createLoadIntent(this, "Audio442494_playlist.json");
					playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlay == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// Without a bound cache service, the command is sent by starting the service
					// with a DOWNLOAD intent that carries the same autoplay request.
					if (this.cacheService != null) {
						this.cacheService.download(audioItem.uri, false, true, pendingPlay);
					} else {
						// Start service just to issue command
						Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingPlay);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			return true;

		// Only cacheable items that are not live streams are queued; a bound cache service is
		// called directly, otherwise the service is started with autoplay off.
		case 12: // download
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (this.cacheService != null) {
						this.cacheService.queueDownload(audioItem.uri);
					} else {
						// Start service just to issue command
						Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;

		// Cancelling needs a bound cache service; without one the choice has no effect.
		case 13: // cancel download
			if (this.playlist != null && this.cacheService != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					this.cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;

		case 14:
		case 15: // play
			playTrack(index);

			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing; other rows are ignored.
		case 16: // pause
			if (audioService != null && this.playlist != null
					&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;

		case 17: // stop
			if (audioService != null && this.playlist != null
					&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;

		// For the current track this seeks the service to 0 and resets the cached position; for
		// any other row only the cached position is reset. The rows are redrawn only when
		// something changed.
		case 18: // rewind to the start
			if (audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (this.cacheService != null)
						cacheService.setIntValue(this.playlist.getUri(index), 0);
					changed = true;
				} else if (this.cacheService != null) {
					cacheService.setIntValue(this.playlist.getUri(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		// Deleting goes through the bound cache service when there is one, otherwise through a
		// DELETE intent that starts it.
		case 19: // delete the cached file
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null) {
					if (this.cacheService != null) {
						this.cacheService.deleteFromCache(audioItem.uri);
					} else {
						// Start service just to issue command
						Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Binds both services when no bind is active or pending, registers the three local receivers
	 * not yet registered, and refreshes the controls. onStop reverses each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Re-read the stream type in case it changed while we were away
		this.streamType = PodcastPreferences.getPlayerType(this);

		// The cache service is bound under the same guard as the audio service, so both
		// connections are made together.
		if (!serviceBound && !serviceBinding) {

			// Bind to the service now
			serviceBinding = true;

			// The bind intent carries the START action and a player type of 0; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent i = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(i, this.audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {

			// Listen for playback changes reported by the audio service

			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
			// The filter covers state, now-playing text, position, track and error broadcasts from
			// the audio service; AudioServiceReceiver handles them.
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

		if (this.ringtoneReceiver == null) {

			IntentFilter ringtoneFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}

		}

		if (playlistReceiver == null) {
			// The Playlist Manager fires local broadcasts
			// when it saves, loads or expands playlist
			// data or encounters an error.

			IntentFilter playlistFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		refreshPlaybackUi();

	}

	/**
	 * Rebuilds the control bar from the service's state. When the service plays this playlist, the
	 * seek bar is enabled and set from the duration and position and the ticker starts; otherwise
	 * the bar is disabled, the times and title reset, the blink stopped and the rows redrawn.
	 */
	private void refreshPlaybackUi() {
		// Looked up again on every call because onStop clears the field.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {

			// Show position of current playing track

			if (this.audioService != null && isPlayingThisPlaylist()) {

				this.seekBar.setEnabled(true);

				if (this.audioService.isPrepared()) {

					this.seekBar.setMax(this.audioService.getDuration());

					// A service title replaces the shown one only when no title view is cached, no
					// title was set, or it shows no_track; playTrack clears titleView so that a
					// newly started track always takes the service's title.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
						setTrackTitle(this.audioService.getNowPlayingText());

					// Both times fall back to 0:00 when the service reports -1.
					String timeLabel = "0:00";
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						this.seekBar.setProgress(currentTime);
						timeLabel = TimeFormatter.format(currentTime);
					} else {
						this.seekBar.setProgress(0);
					}

					setCurrentTimeText(timeLabel);

					int totalTime = this.audioService.getDuration();
					timeLabel = "0:00";
					if (totalTime != -1) {
						timeLabel = TimeFormatter.format(totalTime);
					}

					setTotalTimeText(timeLabel);

					if (audioService.isPlaying()) {
						// schedule task
						this.seekBar.postDelayed(progressTicker, 1000L);
					}

				} else {
					this.seekBar.setProgress(0);
				}

				// When the user moves the seek bar, send the new position to the service

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only changes made by the user seek, and only when the service is on this
						// playlist; the label follows the thumb in both cases.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The buttons follow the service's playing state.
				updatePlayPauseButtons(this.audioService.isPlaying());

			} else {

				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				// Clear the timer labels
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				// Clear the track title
				setTrackTitle(getString(R.string.no_track));

				// Stop timer
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			}

		}
	}

	/**
	 * True only when the service is known and holds a playlist that isSameAs considers the same as
	 * this activity's.
	 */
	private boolean isPlayingThisPlaylist() {

		return audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private void startBlink() {
		if (this.blinkRunner != null) {
			blinkRunner.start();
		}
	}

	/**
	 * Needs the time view to be known; making it visible keeps a stop from leaving the label
	 * hidden halfway through a blink.
	 */
	void stopBlink() {
		if (this.blinkRunner != null && this.currentTimeView != null) {
			blinkRunner.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the sync task,
	 * unbinds both services and unregisters the receivers, which mirrors onStart so the next start
	 * can bind and register again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio442494_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbind from the audio service

		if (this.serviceBound) {
			// The bind flags are cleared with the unbind, so the next onStart binds again.
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// The cached views are dropped and looked up again once the screen starts again.
		this.titleView = null;
		this.seekBar = null;

		stopRefreshAnimation();

		// The blink starts again from onServiceConnected after the next onStart binds.
		stopBlink();
	}

	/**
	 * The playlist is handed to the manager through setLoadedPlaylist before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.action.SAVE", null, this, Audio442494_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442494_playlist.json");
		Audio442494_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * With the menu item present the action view is expanded at once; without it,
	 * progressWhenReady records the request and onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean startWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		}
		progressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A playlist built with the
	 * same path, source, modes and owner as in onCreate is registered first, and the ids of the
	 * file, title, description and type arrays are sent with the request.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442494_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio442494/playlist_867437_245788_442494";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.ownerClassName = this.getClass().getName();

		Audio442494_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442494_track_files);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442494_track_titles);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442494_track_descriptions);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442494_track_types);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442494_playlist.json");

		// The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler, unlike
		// the loaded one, does not save again.
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			// An expanded playlist is expanded again, and a saved one reloaded with the one-day
			// limit.
			PlaylistStatus status = Audio442494_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while a configuration-change instance is being retained and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track info and menu state under the keys onCreate reads; the dialog's scroll
	 * position is taken from the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is reported and the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean statePlaying) {

		boolean isPlaying = statePlaying && this.isPlayingThisPlaylist();

		if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)  {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds share text for an item. For a title "Song", album "A", no artist and year "1999", the
	 * text is "Song (A, 1999)", followed by a space and the URI when the item has a web URI.
	 * Without a title the URI alone is used, and the result is always wrapped in the formatted
	 * listening text.
	 */
	private String buildTrackText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			boolean isTitleEmpty = title == null || title.length() == 0;
			if (!isTitleEmpty) {
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasWebUri()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				shareText = title;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					shareText = item.uri;
				}
			}
		}

		// Even an empty description goes through the listening_to format, so the returned text is
		// never the bare empty string.
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * Makes a row current and asks the service to play it. Nothing is sent unless both the service
	 * and the adapter item exist, though the playlist's current index moves in every case where
	 * there is a playlist.
	 */
	private void playTrack(final int trackNumber) {

		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackNumber);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackNumber) : null;
		if (item != null && audioService != null) {

			// The service takes this playlist before the play intent is sent, so the index in
			// TRACK_INDEX refers to our list.
			audioService.setPlaylist(this.playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start the service so that it keeps playing in the background

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackNumber);

			// Starting the service, not only binding it, is what keeps playback going after the
			// screen unbinds.
			startService(playIntent);

			// Clearing the cached view makes refreshPlaybackUi show the new track's title instead
			// of keeping the old one.
			titleView = null;

			// If we aren't currently bound to the service, do it now
			if (!serviceBound) {
				// When unbound, the play intent itself is used to bind, and onServiceConnected
				// then refreshes the controls.
				this.serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}

		}
	}

	/**
	 * Dispatches the control bar buttons. Play, pause and stop go to the service as intents;
	 * previous and next go to the service only when it plays this playlist, and otherwise just
	 * move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {

			int id = view.getId();

			if (id == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					int playlistTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlistTrackIndex);
					playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
				} else {
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, with a toast each time.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				}
			}

		}

	}

	@Override
	public void onItemClick(int index) {

		// A negative index, such as RecyclerView.NO_POSITION, which is -1, is ignored.
		if (index < 0) return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Saves the first fully visible row as listIndex, which refreshPlaylistView scrolls back to,
	 * together with the playlist's player state and current track. When no row is fully visible,
	 * -1 is stored as 0.
	 */
	private void savePlaylistState() {
		// save the list position and player state to the preferences
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
				pos = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", pos);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs on every pause, so the list position survives leaving the screen.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled before the fields are cleared, so a running task is not left
		// behind once nothing holds it.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * A colour of -1 means none was found, and the control bar background is left as it is; the
	 * secondary colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {

		if (color != -1) {
			this.toolbarColor = color;

			LinearLayout musicControlView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlView != null) {
				musicControlView.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(secondaryColor);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Picks the icon colours and applies them to the controls. Color.WHITE means no swatch, so the
	 * primary colour comes from the toolbar theme's text colour; any other colour is used
	 * directly. A swatch that really is white is therefore treated like no swatch.
	 */
	private void applyThemeColors(int swatchColor) {

		int highlightColor;

		// Without a swatch color, derive the icon color from the toolbar theme
		if (swatchColor == Color.WHITE) {
			highlightColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (highlightColor != 0) {
				primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, highlightColor));
			}
		} else {
			primaryIconColor = swatchColor;
		}

		// The tint starts equal to the primary colour and is replaced by the theme's secondary
		// text colour when the toolbar theme attribute resolves to a non-zero resource.
		tintColor = primaryIconColor;
		highlightColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (highlightColor != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, highlightColor), primaryIconColor);
		}

		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryIconColor);
		}

		TextView timeView = (TextView)this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryIconColor);
		}

		ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleView != null) {
			indicatorShuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (indicatorRepeatView != null) {
			indicatorRepeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Completes a storage permission request. A grant in the first result slot sets the pending
	 * row as ringtone, notification or alarm sound, matched by request code. The pending fields
	 * are reset afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case PERMISSIONS_REQUEST_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case PERMISSIONS_REQUEST_ALARM: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		}
		this.pendingPermissionType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasPhoneService() {

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// System settings need a separate grant from Android 6.0 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog calls the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio442494.this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog confirmSaveDialog = builder.create();
		confirmSaveDialog.show();
	}

	/**
	 * Records the pending action and asks the user to grant system-settings write access. OK opens
	 * the system screen for this package with request code 50, which onActivityResult handles;
	 * Cancel or dismissal clears the pending fields.
	 */
	private void requestSettingsPermission(final int requestCode, int itemIndex) {

		this.pendingPermissionType = requestCode;
		this.pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					// Let the user grant the permission in the system settings
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
					startActivityForResult(i, 50);

					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingItemIndex = -1;
					break;
				}

			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Back from the settings screen: if the grant is now present and an action is still pending,
	 * the flow continues with the storage permission step; otherwise the pending fields are
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingPermissionType != -1 && this.pendingItemIndex != -1)
					setRingtoneWithPermission(this.pendingPermissionType, this.pendingItemIndex);
			} else {
				// Permission not granted
				this.pendingPermissionType = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second permission step for setting a sound. The request type is also the permission request
	 * code, so onRequestPermissionsResult can map the answer back. When the permission is already
	 * granted, the sound is set at once and the pending fields are reset.
	 */
	private void setRingtoneWithPermission(int type, int itemIndex) {

		this.pendingPermissionType = type;
		this.pendingItemIndex = itemIndex;

		// When permission is missing and a rationale should be shown, a dialog explains first and
		// its OK button makes the request.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio442494.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingItemIndex = -1;
							break;
						}

					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {

			// Permission has already been granted.
			switch (type) {
			case PERMISSIONS_REQUEST_RINGTONE:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_ALARM:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			this.pendingPermissionType = -1;
			this.pendingItemIndex = -1;

		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int labelResource;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelResource = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelResource = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelResource = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResource);
	}

	/**
	 * Hands a row to SetRingtoneService after checks that each end in a toast on failure: mounted
	 * external storage, a playlist, a valid index and a track that is not a live stream. A
	 * ringtone also needs telephony, so a device without it can still set notification and alarm
	 * sounds.
	 */
	private void startSetRingtone(int itemIndex, int ringtoneType) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			if (this.playlist != null) {

				AudioItem item = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {

						boolean hasPhoneService = hasPhoneService();
						if (hasPhoneService || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);

						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives for it.
	 */
	private boolean cacheFileExists(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getPath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. When the service's
	 * playlist does not match this activity's, it must at least be the same playlist as the new
	 * one, or the service is left untouched. Its current track is then located in the new list: by
	 * the service's own index when that still points at the playing item, otherwise by the item,
	 * then by URI.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Find the track the service is on in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, meaning no track was found, leaves the new playlist's
					// current index alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state before the handover.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns playlist manager broadcasts into screen updates: a loaded or expanded playlist
	 * replaces the current one, a failed load starts an expansion, and errors stop the refresh
	 * animation when expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// playlistMatches is computed before the playlist is replaced, so it compares the
			// service with the old playlist. The stored modes overwrite the file's, then the
			// service, list, icons and file are updated, and the service takes the new list when
			// it had the old one or none.
			if ("com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// The playlist loaded successfully from a file

				boolean playlistMatches = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio442494_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Keep the current repeat and shuffle modes
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIcons();

					// Saves the playlist after loading it, through the same SAVE path onStop uses.
					savePlaylist();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// If we are paused, blink can commence
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}

			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist failed to load so it must be expanded

				expandPlaylist();
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// We have an expanded playlist

				boolean playlistMatches = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio442494_PlaylistManager.getLoadedPlaylist();
				// Same steps as for a loaded playlist except the save, which the expand request
				// already asked for; the refresh animation stops whether or not a playlist
				// arrived.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIcons();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must be a PlaylistStatus constant, because valueOf throws on any
				// other name.
				String statusName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the broadcasts issued by the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are acted on only while the service plays this playlist, so another screen's
		 * playback never touches these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Ignore events that don't apply to our playlist
				return;
			}

			if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {

				String serializedState = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

				// Playing refreshes the controls and stops the blink, Paused shows play and starts
				// the blink, Preparing shows the new title and a zero position, and Stopped resets
				// the position and clears a title that was set.
				switch (AudioService.PlaybackState.valueOf(serializedState)) {
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Every state change redraws the rows and starts a cache sync, so the current
				// row's cache state follows playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				startCacheSync();
			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {

				// The position from the broadcast drives the seek bar and label directly,
				// alongside the ticker.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}

			} else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Text arriving for a stopped service only clears an existing title
				String nowPlayingText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)
					&& "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one changes nothing.
				String errorText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}

		}
	}

	/**
	 * Reconciles each row's cache entry with disk and playback in the background and reports
	 * whether anything changed, so onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by startCacheSync before execute; the background thread reads this activity's fields
		 * through it.
		 */
		Audio442494 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist playlist = activity.playlist;
			boolean result = false;
			// Without a playlist or a bound cache service the task does nothing and reports no
			// change.
			if (playlist != null && activity.cacheService != null) {

				// Bring the cache states in line with the files on disk and the playback state

				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					// When the service is on another playlist, the empty item stands in for the
					// current one, so no row counts as playing.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++) {

						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String targetKey = item.uri;

							boolean currentlyPlaying = item.isSameAs(currentAudioItem);

							if (activity.cacheService.contains(targetKey)) {
								CacheItem cacheItem = activity.cacheService.getItem(targetKey);
								// A cached entry whose file is gone, or whose storage is disabled,
								// loses its cached flag; a DOWNLOADED entry becomes cached when
								// its file exists and drops to NONE when it does not.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cacheFileExists(targetKey))) {
										activity.cacheService.setCached(targetKey, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(targetKey)) {
										activity.cacheService.setCached(targetKey, true);
									} else {
										activity.cacheService.setState(targetKey, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued cacheable non-live items are
								// queued again; rows still marked PLAYING or STREAMING that are
								// not the current track become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !currentlyPlaying)) {
									activity.cacheService.setState(targetKey, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// Mirror the playback state of the current track
							if (playingThisPlaylist && currentlyPlaying) {
								// The current row copies the service: STREAMING or PLAYING while
								// playing, PAUSED while paused, and unchanged in any other state.
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(targetKey, state);
								result = true;
							}
						}
					}

				} else {

					// Without the audio service only the file checks run, with no playback states.
					int count = activity.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++) {

						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {

							String targetKey = item.uri;

							if (activity.cacheService.contains(targetKey)) {
								CacheItem cacheItem = activity.cacheService.getItem(targetKey);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cacheFileExists(targetKey)) {
										continue;
									}
									activity.cacheService.setCached(targetKey, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(targetKey)) {
										activity.cacheService.setCached(targetKey, true);
									} else {
										activity.cacheService.setState(targetKey, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}

				}
			}

			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean hasChanged = (Boolean) result;

			// A cancelled task, or one that changed nothing, leaves the list alone.
			if (!isCancelled() && hasChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Named preferences file holding the repeat and shuffle modes; the list position lives in
	 * getPreferences, a separate file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. The stored text must be an enum name,
	 * because valueOf throws on anything else; the playlist, the service and the default are
	 * consulted only when no mode was read.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String serializedValue = prefs.getString("REPEAT_MODE", DEFAULT_REPEAT.name());
			mode = Playlist.RepeatMode.valueOf(serializedValue);
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = DEFAULT_REPEAT;
			}
		}

		return mode;

	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting
	 * to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String serializedValue = prefs.getString("PLAYLIST_MODE", DEFAULT_SHUFFLE.name());
			mode = Playlist.ShuffleMode.valueOf(serializedValue);
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = DEFAULT_SHUFFLE;
			}
		}
		return mode;

	}

	/**
	 * Empty or null messages are skipped; the toast is created once and then only its text
	 * changes.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
}
