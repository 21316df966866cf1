/*
 * Shows one audio playlist in a RecyclerView with transport, shuffle and repeat controls, and
 * drives playback through a bound AudioService and caching through a bound AudioCacheService. The
 * playlist is built here from resource arrays, or, when those arrays mark it expandable, loaded or
 * expanded by the Audio442214_PlaylistManager service, which reports back through local broadcasts
 * to PlaylistManagerReceiver. Playback changes come back through AudioServiceReceiver broadcasts
 * and a one-second progressUpdater poll, and CacheSyncTask brings each row's cache state in line
 * with the files on disk and the player. Shuffle and repeat modes persist in a named preferences
 * file, while scroll position and player state go to the activity's own preferences. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * every service call is guarded by a null check on the bound reference.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as both the row-click and
 * context-menu listener of the PlaylistAdapter, which refreshList constructs with this passed
 * twice.
 */
public class Audio442214 extends AndromoActivity
								implements View.OnClickListener,
									       PlaylistAdapter.ItemClickListener,
									       PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist shown in the list. onServiceConnected may swap it for the service's own instance
	 * when both describe the same playlist, after which index and mode changes made here are seen
	 * by the service too.
	 */
	private Playlist playlist;
	private CacheBinding cacheHelper;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Current phase of the blinking elapsed-time view; the blinkTimer runnable shows the view when
	 * this is true, hides it when false, and then flips it.
	 */
	private boolean blinkState = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from background
	 * fetch callbacks run on the UI thread where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Most recently started CacheSyncTask; onStop cancels it and clears the reference.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private LocalBroadcastManager broadcastManager;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * Menu.FIRST is 1, so these groups are 1, 2, 3, 4 and 6. onContextItemSelected picks the
	 * action from the group id; groups 11 to 19 handled there are not among these constants.
	 */
	private static final int ringtoneMenuGroup = Menu.FIRST;
	private static final int notificationMenuGroup = Menu.FIRST + 1;
	private static final int alarmMenuGroup = Menu.FIRST + 2;
	private static final int shareMenuGroup = Menu.FIRST + 3;
	private static final int trackInfoGroup = Menu.FIRST + 5;

	/**
	 * Builds the share text for a track. With a title, any non-empty artist, album and year fields
	 * follow it in parentheses, comma separated; a web URI is appended after a space. Without a
	 * title the URI alone is used. The result is always wrapped in the listening_to format string,
	 * even when the label stays empty (null item, or no title and no URI).
	 */
	private String buildTrackLabel(AudioItem ai) {
		/*
		 * title (artist, album, composer)
		 */
		String label = "";

		if (ai != null) {
			String title = ai.title;
			String artist = ai.artist;
			String album = ai.album;
			// The third slot of the parenthesised list is filled from the year field.
			String composer = ai.year;

			if (title != null && title.length() > 0) {
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveComposer = composer != null && composer.length() > 0;

				// Example: title "Song", artist empty, album "Hits", year "1999" skips the artist
				// branch and gives "Song (Hits, 1999)"; with no artist, album or year it is just
				// "Song".
				if (haveArtist || haveAlbum || haveComposer) {
					label = title + " (";

					if (haveArtist) {
						label += artist;

						if (haveAlbum) {
							label += ", " + album;
						}

						if (haveComposer) {
							label += ", " + composer;
						}
					}
					else if (haveAlbum) {
						label += album;

						if (haveComposer) {
							label += ", " + composer;
						}
					}
					else if (haveComposer) {
						label += composer;
					}

					label += ")";
				}
				else {
					label = title;
				}

				// Only web URIs are appended, so local asset names never appear in shared text.
				if (ai.hasWebUri()) {
					if (label.length() > 0) {
						label += " ";
					}

					label += ai.uri;
				}
			}
			else {
				String uri = ai.uri;

				if (uri != null && uri.length() > 0) {
					label = ai.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from ColorUtils and the share paths use it for
	 * fallback text when a track label comes out empty.
	 */
	int labelResId = -1;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the pending action stored
	 * in permissionRequestCode; each maps to one RingtoneManager type.
	 */
	private static final int requestSetRingtone = 1;
	private static final int requestSetNotificationSound = 2;
	private static final int requestSetAlarmSound = 3;
	/**
	 * Activity result code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int requestWriteSettings = 50;
	/**
	 * Pending ringtone action and its playlist row, kept while a permission dialog or the settings
	 * screen is open; -1 in both means nothing is pending, and every exit path resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionArgument = -1;

	/**
	 * Second step of setting a ringtone, run after WRITE_SETTINGS is allowed. With storage write
	 * already granted it applies the ringtone at once; otherwise it shows a rationale dialog or
	 * asks directly, and the answer arrives in onRequestPermissionsResult under the same request
	 * code, which reads the row from permissionArgument.
	 */
	private void requestSetPermission(int requestCode, final int argument) {
		permissionRequestCode = requestCode;
		permissionArgument = argument;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED) {
			// We don't have permission to write to storage...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The positive button requests with the stored permissionRequestCode rather than
				// the parameter; both hold the same value unless another request replaced it while
				// the dialog was open.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio442214.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Negative and any other button drop the pending action, so a
								// later permission result finds nothing to apply.
								permissionRequestCode = -1;
								permissionArgument = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionArgument = -1;
					}
				});
			}
			else {
				// No rationale needed, so the system prompt is shown directly.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			// Have permission - do the setting now:
			switch (requestCode) {
				// The request code chooses the RingtoneManager type; any other code applies
				// nothing but still clears the pending fields below.
				case requestSetRingtone:
					setRingtone(argument, RingtoneManager.TYPE_RINGTONE);
					break;
				case requestSetNotificationSound:
					setRingtone(argument, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case requestSetAlarmSound:
					setRingtone(argument, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			permissionRequestCode = -1;
			permissionArgument = -1;
		}
	}

	/**
	 * Completes a storage permission request. For the three ringtone codes it applies the stored
	 * row only when the first result is a grant, so an empty grantResults array (an interrupted
	 * request) counts as refusal. Other codes go to the superclass. The pending fields are cleared
	 * for every code, including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			case requestSetRingtone:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionArgument, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case requestSetNotificationSound:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionArgument, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case requestSetAlarmSound:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionArgument, RingtoneManager.TYPE_ALARM);
				}
				break;
		}

		permissionRequestCode = -1;
		permissionArgument = -1;
	}

	private static boolean enabledFlag = true;

	/**
	 * Asks the playlist manager service to load the saved playlist file
	 * "Audio442214_playlist.json", passing cacheTolerance as the maximum age. The outcome arrives
	 * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long cacheTolerance) {
		Intent loadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.action.LOAD",
				null, this, Audio442214_PlaylistManager.class);
		loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
				"Audio442214" + "_playlist.json");
		loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
				cacheTolerance);
		startService(loadIntent);
	}

	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; it
	 * decides between the service path and building the list from resources directly, and it
	 * survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	/**
	 * Sets up controls and the list, restores dialog and refresh state, and then picks the
	 * playlist source. Services are not yet bound here (that happens in onStart), so any auto-play
	 * from the launch intent waits for onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio442214_activity_title);

		// With NO_ID the inflated root keeps the id given in its own layout instead of taking the
		// stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// These fields are looked up lazily, the same way updatePlayButtons does it, so both paths
		// share one reference.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows never change the RecyclerView's own size, which lets it skip relayout when the
		// adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the label has not been resolved yet.
		if (labelResId == -1) {
			labelResId = ColorUtils.getLabelResId(this);
		}

		boolean haveSavedInstance = false;

		// A restored track-info dialog or an unfinished info request marks haveSavedInstance,
		// which later forces a zero maximum cache age for the playlist load.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveSavedInstance = trackInfoShowing;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				haveSavedInstance = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// The restored title is reapplied at once so the controls show it before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored so onCreateOptionsMenu can recreate the refresh item and its progress view
			// as they were.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();

		// A recreated activity does not take the launch intent's track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist to the receiver registered in onStart. Only a fresh start
		// recomputes whether the list is expandable, and the spinner shows only while expansion
		// runs.
		if (Audio442214_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio442214_track_types,
						R.array.Audio442214_track_files);
                refreshNeeded = playlistExpandable;
            }

			if (Audio442214_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
        }
		else {
			// Not busy: an expandable list is loaded through the manager, while any other list is
			// built synchronously from the four resource arrays and shown immediately.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio442214_track_types,
					R.array.Audio442214_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// The maximum cache age is one day on a fresh start. When a track-info dialog or a
				// pending info request was restored, 0 is passed instead.
				loadPlaylist(!trackInfoShowing && !haveSavedInstance ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same path expression as in expandPlaylist; the two must stay equal for both
				// paths to name the same playlist.
				expander.path = "Audio442214" + "/playlist_867437_245788_" + 442214;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio442214_track_files,
						R.array.Audio442214_track_titles,
						R.array.Audio442214_track_descriptions,
						R.array.Audio442214_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// The list starts in the modes saved in the named preferences file, not in
				// defaults.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				// audioService is still null at this point, so refreshList attaches the adapter
				// and scrolls but skips its auto-play block.
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotationValue = display.getRotation();
		}

		// -1 makes applyTheme derive its colors from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Named file shared by every activity using this name; it holds the shuffle and repeat modes.
	 * It differs from getPreferences(int), the per-activity store used for scroll position and
	 * player state.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when the key is missing. valueOf throws on a stored
	 * name that is not a RepeatMode constant. The playlist, service and OFF fallbacks are used
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sp = getPreferences();

		if (sp != null) {
			mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same pattern as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sp = getPreferences();

		if (sp != null) {
			mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is, as with an empty list) and, with a
	 * playlist, its player state name and current index in the activity's own preferences.
	 * refreshList reads listIndex back to restore the scroll position. commit writes synchronously
	 * before returning.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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
	 * Only expandable playlists react: EXPANDED triggers a fresh expansion and SAVED reloads the
	 * file with a one-day maximum age; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio442214_PlaylistManager
					.getStatus(Audio442214.this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync() {
		// An AsyncTask can run only once, so each sync gets a new instance; the owner must be set
		// before execute because doInBackground reads it.
		syncTask = new CacheSyncTask();
		syncTask.owner = this;
		syncTask.execute();
	}

	/**
	 * Attaches or updates the adapter, starts a cache sync, restores the saved scroll row, then
	 * handles auto-play. A track from the launch intent wins over autoPlayPending; either starts
	 * only when the service is stopped, or paused on another playlist, so playback on this list is
	 * never interrupted. autoPlayTrack is reset whether or not it played, so it is one-shot.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The activity is passed as both the click listener and the context-menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio442214));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Nothing pending, so autoPlayPending is left as it is.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Asks the manager to expand the playlist from the resource arrays. The manager gets a starter
	 * playlist carrying the path, modes and owner class, plus the resource ids, and with
	 * SAVE_AFTER_EXPANDING it writes the file itself afterwards. The result arrives as
	 * PLAYLIST_EXPANDED, which hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio442214_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio442214" + "/playlist_867437_245788_" + 442214;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio442214_PlaylistManager.setCurrentPlaylist(
				expander.build());
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio442214_track_files);
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio442214_track_titles);
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio442214_track_descriptions);
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio442214_track_types);
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
				"Audio442214" + "_playlist.json");
		expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefresh();
	}

	/**
	 * Saves dialog state so recreation can reopen the track-info dialog. The scroll offset is read
	 * from the live view only while the dialog is showing; otherwise the last stored value is
	 * kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		if (trackInfoShowing && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio442214_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		lastRotation = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildEventName() {
		String screenName = "Audio".toLowerCase();
		return screenName + "_event";
	}

	private boolean lastRotation;
	private int lastRotationValue = -1;
	/**
	 * Refresh menu item while the menu holds one; null when the menu has not been created or
	 * refreshNeeded removed it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was asked for before the menu existed, so onCreateOptionsMenu can show it
	 * later.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean refreshNeeded;

	/**
	 * Expanding the refresh item's action view shows progress. Without a menu yet, the request is
	 * remembered instead and replayed by onCreateOptionsMenu.
	 */
	private void showRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a spinner requested earlier does not reappear when the
	 * menu is created.
	 */
	private void hideRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	/**
	 * Shows share as an always-visible icon or removes it, and keeps the refresh item only for
	 * refreshable playlists, replaying a deferred spinner request. Because refreshMenuItem is
	 * taken from this menu, showRefresh and hideRefresh always act on the latest menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				showRefresh();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries follow the saved
	 * modes even after they were changed with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				MenuItem selectedItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int ID = R.id.repeat_mode_off;

				// OFF and any other value keep repeat_mode_off checked.
				switch (repeatMode) {
					case ONE_TRACK:
						ID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						ID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem selectedItem = submenu.findItem(ID);

				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat entries need a playlist; without one they fall through to super. Shuffle entries
	 * leave handled false, so super also receives them and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.goto_current_track) {
			// Scrolls only when this list is the service's playlist and the service is not
			// stopped; otherwise a toast says there is no current track.
			if (isPlaying() && !audioService.isStopped()) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
				return true;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		}
		else if (id == R.id.refresh) {
			savePlaylistState();
			expandPlaylist();
			String event = buildEventName();
			String activityTitle = getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.share) {
			String label = "";

			if (audioService == null || !audioService.isPrepared()) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem ai = playlist.getCurrentItem();
					label = buildTrackLabel(ai);
				}
			}
			else {
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					label = getString(R.string.listening_to, title);
				}

				AudioItem ai = audioService.getCurrentItem();

				if (ai != null && ai.hasWebUri()) {
					if (label.length() > 0) {
						label += " ";
					}

					label += ai.uri;
				}
			}

			if (label.length() == 0) {
				label = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, label);
			startActivity(shareIntent);
			handled = true;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Return from the system write-settings screen. If writing is now allowed and an action is
	 * pending, the flow continues with the storage permission step; otherwise the pending action
	 * is dropped. Any other request code only reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == requestWriteSettings) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionArgument != -1) {
					requestSetPermission(permissionRequestCode, permissionArgument);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionArgument = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist index, because onCreateContextMenu adds every entry
		// with menuItemIndex as its id. The group id selects the action.
		int menuItemIndex = item.getItemId();

		// -1 carries no row index, so such items go straight to the superclass.
		if (menuItemIndex != -1) {
			switch (item.getGroupId()) {
				// Each ringtone-type entry first needs WRITE_SETTINGS, then storage write
				// permission, then setRingtone. The item counts as handled as soon as the flow
				// starts, even while a dialog is still open.
				case ringtoneMenuGroup:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestSetPermission(requestSetRingtone, menuItemIndex);
						}
						else {
							requestWriteSettings(requestSetRingtone, menuItemIndex);
						}

						return true;
					}
					break;
				case notificationMenuGroup:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestSetPermission(requestSetNotificationSound, menuItemIndex);
						}
						else {
							requestWriteSettings(requestSetNotificationSound, menuItemIndex);
						}

						return true;
					}
					break;
				case alarmMenuGroup:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestSetPermission(requestSetAlarmSound, menuItemIndex);
						}
						else {
							requestWriteSettings(requestSetAlarmSound, menuItemIndex);
						}

						return true;
					}
					break;
				case shareMenuGroup:
					if (shareMenuEnabled) {
						// shareIntent stays null on every error path, so after the toast the case
						// breaks to the final return true.
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem ai = playlist.getItem(menuItemIndex);

							if (ai != null) {
								String label = buildTrackLabel(ai);

								if (label.length() == 0) {
									label = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, label);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				case trackInfoGroup:
					// Only records the item and opens progress dialog 3; onPrepareDialog for that
					// id starts the actual lookup.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemIndex);

						if (audioItem != null) {
							boolean isLiveStream = audioItem.type.isLive();

							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Each PendingIntent gets its own request code from IdGenerator, so successive
				// downloads do not reuse and overwrite one another's extras.
				case 11: {
					// Download the track to the cache and play it when ready
					if (playlist != null) {
						AudioItem ai = playlist.getItem(menuItemIndex);

						// Live streams and items that cannot be cached are skipped.
						if (ai != null && ai.isCacheable() && !ai.type.isLive()) {
							int requestCode = IdGenerator.next();
							Playlist currentList = this.playlist;
							String title = ai.title;
							// Intent the cache service fires when the download finishes, so the
							// downloaded track plays from this playlist at this row.
							Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
									menuItemIndex);
							playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

							if (currentList != null) {
								playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
										currentList.id);
							}

							playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
									Audio442214_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
							}

							// The load intent rides along as its own PendingIntent with a separate
							// IdGenerator code, so it cannot share a request code with the play
							// intent.
							Intent loadIntent = Audio442214_PlaylistManager.createLoadIntent(this,
									"Audio442214_playlist.json");
							playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (autoplayIntent != null) {
								// A bound cache service takes the download directly; otherwise a
								// one-off DOWNLOAD intent starts the service with the same
								// autoplay data.
								if (cacheService != null) {
									cacheService.download(ai.uri, false, true, autoplayIntent);
								}
								else {
									Intent downloadIt = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIt.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", ai.uri);
									downloadIt.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
									downloadIt.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
											autoplayIntent);
									startService(downloadIt);
								}

								buildEventName();
								getActivityTitleForAnalytics();
								return true;
							}

							// Reached when no PendingIntent was returned; the toast is shown and
							// the item still counts as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
				case 12:
					// Queues a download without autoplay, using the same live and cacheable checks
					// as group 11.
					if (playlist != null) {
						AudioItem ai = playlist.getItem(menuItemIndex);

						boolean validAudio = ai != null &&
								ai.isCacheable() &&
								!ai.type.isLive();

						if (validAudio) {
							if (cacheService != null) {
								cacheService.queueDownload(ai.uri);
							}
							else {
								// One-off cache download
								Intent downloadIt = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIt.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", ai.uri);
								downloadIt.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
								startService(downloadIt);
							}

							return true;
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; there is no intent fallback as in
					// the other cache cases.
					if (playlist != null && cacheService != null) {
						AudioItem ai = playlist.getItem(menuItemIndex);

						if (ai != null) {
							cacheService.cancelDownload(ai.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					playTrack(menuItemIndex);
					buildEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause and stop act only when this row is the current track of the playlist
					// the service is playing; other rows do nothing.
					if (audioService != null && playlist != null) {
						boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());

						if (isCurrentItem && playlist.isCurrentIndex(menuItemIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);

							return true;
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());

						if (isCurrentItem && playlist.isCurrentIndex(menuItemIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;
				// Rewind: the current track is sought to 0, and in every case with a bound cache
				// service the integer value stored for the row's URI is set to 0. Rows are
				// refreshed only when one of these happened.
				case 18:
					if (audioService != null && playlist != null) {
						boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
						boolean doRefresh = false;

						if (isCurrentItem && playlist.isCurrentIndex(menuItemIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setIntValue(playlist.getUri(menuItemIndex), 0);
							}

							doRefresh = true;
						}
						else if (cacheService != null) {
							cacheService.setIntValue(playlist.getUri(menuItemIndex), 0);
							doRefresh = true;
						}

						if (doRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					// Removes the item from the cache, directly through the bound service or else
					// through a one-off DELETE intent.
					if (playlist != null) {
						AudioItem ai = playlist.getItem(menuItemIndex);

						if (ai != null) {
							if (cacheService != null) {
								cacheService.deleteFromCache(ai.uri);
							}
							else {
								// One-off cache remove
								Intent removeIt = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								removeIt.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", ai.uri);
								startService(removeIt);
							}

							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		// Any case that breaks out of the switch ends here, so the event counts as consumed even
		// when nothing was done.
		return true;
	}

	/**
	 * Before API 23 there is no WRITE_SETTINGS runtime check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * First step of setting a ringtone on API 23 and later. It records the pending action and, on
	 * OK, opens the system write-settings screen for this app; the outcome returns through
	 * onActivityResult with requestWriteSettings.
	 */
	private void requestWriteSettings(int requestCode, final int argument) {
		permissionRequestCode = requestCode;
		permissionArgument = argument;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package in this URI must match the app's own package, or the
								// settings screen will not show this app.
								intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
								startActivityForResult(intent, requestWriteSettings);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionArgument = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionArgument = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons, so callers tell them apart by the which argument; back or
	 * outside taps reach the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
									DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
	 * without a phone radio, is treated as no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Throws IllegalArgumentException for anything but the three RingtoneManager types;
	 * setRingtone passes only those.
	 */
	private String getTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for the ringtone type only, that the device has telephony.
	 * Each failure shows a toast and returns. The work itself runs in SetRingtoneService, which is
	 * given the item, the playlist folder and the type.
	 */
	private void setRingtone(int menuItemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem ai = null;

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		else if (playlist.isValidIndex(menuItemIndex)) {
			ai = playlist.getItem(menuItemIndex);
		}

		if (ai == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (ai.type.isLive()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent setRingtone = new Intent(this, SetRingtoneService.class);
		setRingtone.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", ai);
		setRingtone.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtone.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(setRingtone);
	}

	/**
	 * Every entry is added with the row index as its item id, which is how onContextItemSelected
	 * finds the row. An invalid index or missing playlist leaves the menu empty, and the
	 * track-info entry appears only when the row has an item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int menuItemIndex) {

		if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
			AudioItem ai = playlist.getItem(menuItemIndex);

			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(trackInfoGroup, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with telephony, matching the check in
			// setRingtone.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(ringtoneMenuGroup, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(notificationMenuGroup, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(alarmMenuGroup, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(shareMenuGroup, menuItemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * -1 means no toolbar color, so the controls keep their background; drawerColor goes to
	 * applyTheme, where -1 means derive from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int drawerColor) {

		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTheme(drawerColor);
	}

	/**
	 * Negative indices are ignored; any other row plays immediately.
	 */
	@Override
	public final void onItemClick(int itemIndex) {

		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);
		String event = buildEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	// Hands the playlist to the service, keeping the service's current track where possible
	private void applyPlaylistToService(Playlist newList) {
		// With no service playlist the new list is installed as is. Otherwise, if the service's
		// list does not match the activity's list and is not the same playlist as newList, the
		// method returns and the service keeps its own list. Callers set the playlist field to
		// newList before calling, so here it is the same object.
		if (audioService != null && newList != null) {
			Playlist currentList = audioService.getPlaylist();

			if (currentList != null) {
				Playlist.prepare();

				if (!currentList.matches(playlist)) {
					if (!currentList.isSameAs(newList)) {
						return;
					}

					// The service's stored index is trusted only when the item there is still the
					// service's current item. Example: the old index is 3 but the list was
					// reordered; the current item is looked up in newList, first as an item and
					// then by URI, and if found at 5 newList's index becomes 5.
					int index = currentList.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newList.indexOf(currentItem);

							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}

				// The new list inherits the service's player state, so the rows keep showing what
				// is playing.
				newList.playerState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True when this activity's list is the playlist the service holds, whether or not audio is
	 * sounding; most UI updates use it to ignore activity that belongs to another playlist.
	 */
	private boolean isPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * activeColor tints the transport buttons and time texts; inactiveColor tints the shuffle and
	 * repeat indicators when those modes are off.
	 */
	private int toolbarColor;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * The requested state is ANDed with isPlaying(), so another playlist's playback never shows
	 * the pause button here. Exactly one of play and pause is visible while both views exist.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 means the color is the toolbar theme's text color. The inactive color is that theme's
	 * secondary text color for the active one. If the theme attribute does not resolve, earlier
	 * colors stay.
	 */
	private void applyTheme(int themeColor) {
		if (themeColor == -1) {
			// Derive the color from the toolbar theme
			int rv = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (rv != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, rv));
				activeColor = themeColor;
			}
		}
		else {
			this.activeColor = themeColor;
		}

		// The inactive color starts equal to the active one and is replaced by the theme's
		// secondary text color only when the toolbar theme attribute resolves.
		this.inactiveColor = this.activeColor;

		int rv = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (rv != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, rv), activeColor);
		}

		// Transport buttons and time texts get the active color; the shuffle and repeat indicators
		// get the inactive one until refreshTitleState retints them for their modes.
		ImageView playBtn = (ImageView) findViewById(R.id.play);

		if (playBtn != null) {
			playBtn.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);

		if (pauseBtn != null) {
			pauseBtn.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView titleTV = (TextView) findViewById(R.id.track_title);

		if (titleTV != null) {
			titleTV.setTextColor(activeColor);
		}

		TextView currTV = (TextView) findViewById(R.id.time_current);

		if (currTV != null) {
			currTV.setTextColor(activeColor);
		}

		ImageView prevBtn = (ImageView) findViewById(R.id.prev);

		if (prevBtn != null) {
			prevBtn.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView nextBtn = (ImageView) findViewById(R.id.next);

		if (nextBtn != null) {
			nextBtn.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalTV = (TextView) findViewById(R.id.time_total);

		if (totalTV != null) {
			totalTV.setTextColor(activeColor);
		}
	}

	/**
	 * Like setTimeTotal and setTrackTitle, the view is looked up lazily because onStop clears some
	 * of these references and the controls come from a ViewStub.
	 */
	private void setTimeCurrent(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	private void setTimeTotal(String s) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(s);
		}
	}

	private String statusText;

	/**
	 * statusText is stored even when the view is missing, so it is saved in the instance state and
	 * reapplied in onCreate.
	 */
	private void setTrackTitle(String s) {
		statusText = s;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	private AudioService audioService;
	/**
	 * serviceBound is set once the connection callback runs; serviceBinding marks a bind already
	 * requested, so onStart does not bind a second time meanwhile.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * On connection, refreshes the controls and resumes blinking if this list is paused in the
	 * service. It then reconciles playlists: an empty service list receives this list, and when
	 * both describe the same playlist the activity adopts the service's instance so both share
	 * index and state. Launch auto-play runs last, and refreshTitleState redraws the mode icons.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// audioService stays null if the reference yields nothing; every later use is guarded.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshControls();

			if (audioService != null &&
				isPlaying() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				resumeBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist currentList = audioService.getPlaylist();

				if (currentList == null || currentList.size() == 0) {
					// Service has no list - give it our list:
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(currentList)) {
					// Hold the service's playlist:
					playlist = currentList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter must show the adopted instance, or its rows would follow an
					// index nobody updates.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(currentList);
					}
				}

				if (autoPlayTrack >= 0) {
					// As when the list is refreshed, only a stopped service, or one paused on
					// another playlist, is started.
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			refreshTitleState();
		}

		// Only the flag is cleared; audioService keeps its old reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection, selects "audio_cache.dat", merges "Audio442214_cache.dat" into it, and then
	 * syncs the rows against the cache. Disconnection clears the bound flag but keeps
	 * cacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.useCache("audio_cache.dat");
			cacheService.mergeCache("Audio442214_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible to mark paused playback;
	 * resumeBlinking starts it and startBlinking stops it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, then reposts itself after 1000
	 * ms while the service reports playing. Once playback stops, the next run does not repost and
	 * the chain ends. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						String timeVal = TimeFormatter.format(pos);
						setTimeCurrent(timeVal);
					}
					else {
						seekBar.setProgress(pos);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private SeekBar seekBar;

	/**
	 * Stops the blink timer and leaves the elapsed time visible; resumeBlinking is the call that
	 * starts blinking.
	 */
	void startBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resumeBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Zeroes the seek bar and the elapsed time, looking up the seek bar first if onStop had
	 * cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeCurrent("0:00");
	}

	/**
	 * Icons follow the persisted modes rather than the playlist objects.
	 */
	private void refreshTitleState() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * SEQUENTIAL sets the shuffle drawable and tints it inactive; SHUFFLE keeps the current
	 * drawable and tints it active; any other value falls back to the inactive look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			int color;

			switch (shuffle) {
				case SEQUENTIAL: // No shuffle
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both this list and the service's list, shuffling each when SHUFFLE is
	 * chosen, and persists it under PLAYLIST_MODE. The service list is reshuffled only when its
	 * order differs from this list's, so an instance shared with the service is not shuffled
	 * twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentList = null;

		if (audioService != null) {
			// Make sure the service knows about this state:
			currentList = audioService.getPlaylist();
		}

		if (currentList != null) {
			currentList.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !currentList.hasSameOrder(playlist)) {
					currentList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffle);
		SharedPreferences sp = getPreferences();

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
	 * active, and ALL_TRACKS the plain icon tinted active; the final SRC_IN filter sets the shown
	 * tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			int color;

			switch (repeat) {
				case OFF: // No repeat
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, then the local list, the icon and the REPEAT_MODE preference; a
	 * non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat); // Make sure the service knows about this state
		}

		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);
		SharedPreferences sp = getPreferences();

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast instance is reused so rapid mode changes replace its text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;

	private void showToast(String text) {

		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * When this list is not the service's list, resets the controls to the idle state with the
	 * no_track title and refreshes the rows. Otherwise it enables seeking and, once the track is
	 * prepared, sets the seek range from the duration, fills the times and starts the progress
	 * poll. The title is replaced only when none is known or it shows the placeholder.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Running this before the service connects, as onStart does, shows the idle state
			// until onServiceConnected refreshes again.
			if (audioService == null || !isPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int maxValue = audioService.getDuration();
					seekBar.setMax(maxValue);

					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					String timeVal = "0:00";

					if (pos != -1) {
						seekBar.setProgress(pos);
						timeVal = TimeFormatter.format(pos);
					}
					else {
						seekBar.setProgress(0);
					}

					setTimeCurrent(timeVal);
					int dur = audioService.getDuration();
					timeVal = "0:00";

					if (dur != -1) {
						timeVal = TimeFormatter.format(dur);
					}

					setTimeTotal(timeVal);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only changes made by the user seek, and only while this list is the service's
				// list; the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser && audioService != null) {
							if (isPlaying()) {
								audioService.seekTo(progress);
							}

							setTimeCurrent(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Contents of the track-info dialog, kept in fields so onSaveInstanceState can save them and
	 * onPrepareDialog can show them again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	boolean trackInfoShowing;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched and the task fetching it; both are cleared when the result
	 * is posted or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask runningTask;
	/**
	 * Compared with a live item's URI by hasNewHtml; volatile because it may be touched from fetch
	 * threads.
	 */
	volatile String lastHtml;

	/**
	 * Hands the current playlist to the manager and asks it to write "Audio442214_playlist.json";
	 * the PLAYLIST_SAVED reply is received but needs no action.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.action.SAVE",
				null, this, Audio442214_PlaylistManager.class);
		saveIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
				"Audio442214" + "_playlist.json");
		Audio442214_PlaylistManager.setCurrentPlaylist(
				playlist);
		startService(saveIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the scroll row survives both recreation and leaving the screen.
		savePlaylistState();
		lastRotation = false;
	}

	/**
	 * Binds the playback and cache services once per start, guarded by serviceBound and
	 * serviceBinding, and registers the three local receivers, each only while its field is null.
	 * onStop undoes each step and nulls the fields, so start and stop stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound under the same guard, so it is rebound only together with
			// the playback service.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshControls();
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
	 * Fills the dialog fields. With metadata, the stream's song title follows the item title after
	 * a blank line, and the status block lists online state, listeners and bitrate. Example: title
	 * "Radio" and song "Tune" give "Radio", two line separators, "Tune". Artist, album and year
	 * are set to empty, so those sections stay hidden.
	 */
	private void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
		String metadataStatus;

		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: audioItem.title;
			// A non-zero status reads as online and zero as offline.
			metadataStatus = getString(metadata.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
					getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)) + lineSeparator +
					getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)) + lineSeparator +
					getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else {
			trackInfoTitle = audioItem.title;
			metadataStatus = "";
		}

		trackInfoShoutcast = metadataStatus;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called when a lookup finishes, possibly off the UI thread. It clears the task and pending
	 * item at once, then on the handler removes progress dialog 3, fills the fields, resets the
	 * scroll and shows dialog 2.
	 */
	void showTrackInfoAsync(final AudioItem audioItem, final TrackMetadata metadata) {
		runningTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					showTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True when the URI is non-null and differs from lastHtml.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file that exists at the cache
	 * service's path for it.
	 */
	private boolean hasCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services are read; set by startCacheSync before execute.
		 */
		Audio442214 owner;

		/**
		 * Runs off the UI thread and reads the owner's fields directly. For every row known to the
		 * cache service, a cached flag without a file (or with caching disabled) is cleared, and a
		 * DOWNLOADED row is marked cached or reset to NONE. With a service, play states are also
		 * corrected; the return value says whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] taskArgs) {
			Playlist ownerPlaylist = owner.playlist;
			boolean cacheChanged = false;

			if (ownerPlaylist != null && owner.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean thisIsActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When this list is not active, an empty placeholder item stands in, so no row
					// counts as playing.
					AudioItem currentItem = thisIsActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int len = owner.playlist.size();

					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean playing = audioItem.isSameAs(currentItem);

							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);

								if (cacheItem.cached) {
									if (!(cacheEnabled && owner.hasCachedFile(uri))) {
										owner.cacheService.setCached(uri, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && owner.hasCachedFile(uri)) {
										owner.cacheService.setCached(uri, true);
									}
									else {
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									cacheChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, queued rows are queued again; rows still
								// marked PLAYING or STREAMING that are not the current item become
								// STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										owner.cacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!thisIsActive || !playing)) {
									owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other service
							// state the row is left unchanged.
							if (thisIsActive && playing) {
								CacheItem.CacheState newState;

								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!owner.audioService.isPaused()) {
										continue;
									}

									newState = CacheItem.CacheState.PAUSED;
								}

								owner.cacheService.setState(uri, newState);
								cacheChanged = true;
							}
						}
					}
				}
				else { // Playlist not active:
					int len = owner.playlist.size();

					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);

								if (cacheItem.cached) {
									if (cacheEnabled && owner.hasCachedFile(uri)) {
										continue;
									}

									owner.cacheService.setCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheEnabled && owner.hasCachedFile(uri)) {
										owner.cacheService.setCached(uri, true);
									}
									else {
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}

								cacheChanged = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread; rows are redrawn only when the sync changed something and was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;

			if (!isCancelled() && cacheChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync, unbinds both services and unregisters the receivers. View references are
	 * dropped so the next start looks them up again, and the spinner is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio442214_PlaylistManager.isSavingOrExpanding(Audio442214.this)) {
				savePlaylist();
			}
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		// Stops the blink timer (the name notwithstanding); onServiceConnected starts it again.
		startBlinking();
		hideRefresh();
	}

	/**
	 * A running info lookup is cancelled so its callback finds nothing pending after the activity
	 * is gone.
	 */
	@Override
	protected void onDestroy() {
		if (runningTask != null) {
			runningTask.cancel(true);
			runningTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Managed dialogs: 2 is the track-info dialog, whose view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it; 3 is the indeterminate progress dialog
	 * shown during a lookup. Closing dialog 2 clears trackInfoShowing, and cancelling dialog 3
	 * cancels the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				Audio442214.this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(Audio442214.this.trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						});

				// Create the AlertDialog object and return it
				return builder.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {

						if (runningTask != null) {
							runningTask.cancel(true);
							runningTask = null;
							pendingItem = null;
							// Removing the dialog drops the cached instance, so the next
							// showDialog(3) creates a new one and its prepare step starts a fresh
							// lookup.
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every show. For dialog 2 it fills the title, then shows each of the artist, album,
	 * year, stream status and description sections (heading, divider and text) only when its text
	 * is non-empty. For dialog 3 it starts the info lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView titleTV = (TextView) trackInfoView.findViewById(
						R.id.title_text);

				if (titleTV != null) {
					// An empty or missing title shows the track_has_no_title string.
					titleTV.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistTitleTV = trackInfoView.
						findViewById(R.id.artist_heading);
				View artistLineTV = trackInfoView.
						findViewById(R.id.artist_line);
				TextView artistTV = (TextView) trackInfoView.findViewById(
						R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistTitleTV != null) {
						artistTitleTV.setVisibility(View.VISIBLE);
					}

					if (artistLineTV != null) {
						artistLineTV.setVisibility(View.VISIBLE);
					}

					if (artistTV != null) {
						artistTV.setText(trackInfoArtist);
						artistTV.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistTitleTV != null) {
						artistTitleTV.setVisibility(View.GONE);
					}

					if (artistLineTV != null) {
						artistLineTV.setVisibility(View.GONE);
					}

					if (artistTV != null) {
						artistTV.setVisibility(View.GONE);
					}
				}

				View albumTitleTV = trackInfoView.
						findViewById(R.id.album_heading);
				View albumLineTV = trackInfoView.
						findViewById(R.id.album_line);
				TextView albumTV = (TextView) trackInfoView.findViewById(
						R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumTitleTV != null) {
						albumTitleTV.setVisibility(View.VISIBLE);
					}

					if (albumLineTV != null) {
						albumLineTV.setVisibility(View.VISIBLE);
					}

					if (albumTV != null) {
						albumTV.setText(trackInfoAlbum);
						albumTV.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumTitleTV != null) {
						albumTitleTV.setVisibility(View.GONE);
					}

					if (albumLineTV != null) {
						albumLineTV.setVisibility(View.GONE);
					}

					if (albumTV != null) {
						albumTV.setVisibility(View.GONE);
					}
				}

				View yearTitleTV = trackInfoView.
						findViewById(R.id.year_heading);
				View yearLineTV = trackInfoView.
						findViewById(R.id.year_line);
				TextView yearTV = (TextView) trackInfoView.findViewById(
						R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearTitleTV != null) {
						yearTitleTV.setVisibility(View.VISIBLE);
					}

					if (yearLineTV != null) {
						yearLineTV.setVisibility(View.VISIBLE);
					}

					if (yearTV != null) {
						yearTV.setText(trackInfoYear);
						yearTV.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearTitleTV != null) {
						yearTitleTV.setVisibility(View.GONE);
					}

					if (yearLineTV != null) {
						yearLineTV.setVisibility(View.GONE);
					}

					if (yearTV != null) {
						yearTV.setVisibility(View.GONE);
					}
				}

				View shoutcastTitleTV = trackInfoView.
						findViewById(R.id.shoutcast_heading);
				View shoutcastLineTV = trackInfoView.
						findViewById(R.id.shoutcast_line);
				TextView shoutcastTV = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastTitleTV != null) {
						shoutcastTitleTV.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineTV != null) {
						shoutcastLineTV.setVisibility(View.VISIBLE);
					}

					if (shoutcastTV != null) {
						shoutcastTV.setText(trackInfoShoutcast);
						shoutcastTV.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastTitleTV != null) {
						shoutcastTitleTV.setVisibility(View.GONE);
					}

					if (shoutcastLineTV != null) {
						shoutcastLineTV.setVisibility(View.GONE);
					}

					if (shoutcastTV != null) {
						shoutcastTV.setVisibility(View.GONE);
					}
				}

				View descriptionTitleTV = trackInfoView.
						findViewById(R.id.description_heading);
				View descriptionLineTV = trackInfoView.
						findViewById(R.id.description_line);
				TextView descriptionTV = (TextView) trackInfoView.findViewById(
						R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionTitleTV != null) {
						descriptionTitleTV.setVisibility(View.VISIBLE);
					}

					if (descriptionLineTV != null) {
						descriptionLineTV.setVisibility(View.VISIBLE);
					}

					if (descriptionTV != null) {
						descriptionTV.setText(trackInfoDescription);
						descriptionTV.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scroll != null) {
							// Posted so the scroll runs after the dialog is laid out; the
							// description is the only section that restores the saved offset.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionTitleTV != null) {
						descriptionTitleTV.setVisibility(View.GONE);
					}

					if (descriptionLineTV != null) {
						descriptionLineTV.setVisibility(View.GONE);
					}

					if (descriptionTV != null) {
						descriptionTV.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Live streams fetch metadata only when hasNewHtml reports a new URI, otherwise they
			// show empty metadata at once. Asset items read their file through AssetInfoTask;
			// other items use StreamInfoTask. Each result reaches its callback object, and a
			// failure to open an asset clears the lookup and posts Audio442214$18.
			if (pendingItem != null) {
				final AudioItem audioItem = pendingItem;

				if (audioItem.type.isLive()) {
					if (hasNewHtml(audioItem.uri)) {
						pendingItem = audioItem;

						final MetadataFetchTask.DownloadListener metadataNotifier = new Audio442214$16(this, audioItem);

						MetadataFetchTask task = new MetadataFetchTask(metadataNotifier);
						runningTask = task;
						task.execute(new String[] { audioItem.uri });
					}
					else {
						showTrackInfoAsync(audioItem, TrackMetadata.empty());
					}
				}
				else {
					pendingItem = audioItem;
					final TrackInfoCallback notifier = new Audio442214$17(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(notifier);
						runningTask = task;

						try {
							String fileName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// A non-empty playlist folder prefixes the asset name: folder "music"
							// and URI "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						}
						catch (IOException e) {
							e.printStackTrace();
							runningTask = null;
							pendingItem = null;

							if (this.handler != null) {
								this.handler.post(new Audio442214$18(this, audioItem));
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(notifier);
						runningTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			}
			else if (this.handler != null) {
				handler.post(new Audio442214$19(this));
			}
		}
	}

	/**
	 * Play hands this list to the service and starts at its current index (0 without a playlist).
	 * Prev and next go through the service when this list is active; otherwise they only move the
	 * local index and redraw the rows, so the highlighted row changes without playing. Shuffle
	 * toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					startIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					String event = buildEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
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
						break;
				}
			}
		}
	}

	/**
	 * Sets the list index, then starts playback only when the adapter has an item at that row and
	 * the service is bound; otherwise only the index changes. trackTitleView is cleared so the
	 * next title update looks the view up again. If not yet bound, binding with the play intent
	 * lets onServiceConnected refresh the controls.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent songIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			songIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", track);
			startService(songIntent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(songIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshControls();
			}
		}
	}

	/**
	 * These flags gate the context-menu entries and the share action; each starts true and is not
	 * changed in this class.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Row to auto-play from the launch intent; -1 means none. It is consumed once by refreshList
	 * or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts; onReceive reads the action
	 * and takes no further step.
	 */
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
	 * For a loaded or expanded list, it adopts the manager's playlist, reapplies the saved modes,
	 * pushes it to the service, redraws, and hides the spinner after expansion. A failed load
	 * falls back to expansion. Only an ERROR_EXPANDING status hides the spinner; other errors and
	 * the saved reply need no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playbackIsLive = false;

			if ("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it tells whether the service was
				// playing the previous playlist instance, or has none.
				playbackIsLive = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(Audio442214.this.playlist));
				Playlist.RepeatMode repeatMode = Audio442214.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio442214.this.getShuffleMode();
				// Playlist may be null at this point:
				Playlist currentList = Audio442214_PlaylistManager.getCurrentPlaylist();

				if (currentList != null) {
					Audio442214.this.playlist = currentList;
					// Modes from preferences override whatever the loaded file held.
					Audio442214.this.playlist.repeatMode = repeatMode;
					Audio442214.this.playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(Audio442214.this.playlist);
					refreshList();
					refreshTitleState();
					// The loaded list is written back at once; an expansion skips this because the
					// manager saves after expanding.
					savePlaylist();

					if (playbackIsLive) {
						audioService.setPlaylist(Audio442214.this.playlist);
						audioService.startIndex = 0;
					}

					refreshControls();

					if (audioService != null && isPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						resumeBlinking();
					}
				}
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playbackIsLive = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(Audio442214.this.playlist));
				Playlist.RepeatMode repeatMode = Audio442214.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio442214.this.getShuffleMode();
				// Playlist may be null at this point:
				Playlist currentList = Audio442214_PlaylistManager.getCurrentPlaylist();

				if (currentList != null) {
					Audio442214.this.playlist = currentList;
					Audio442214.this.playlist.repeatMode = repeatMode;
					Audio442214.this.playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(Audio442214.this.playlist);
					refreshList();
					refreshTitleState();

					if (playbackIsLive) {
						audioService.setPlaylist(Audio442214.this.playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefresh();
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;

				if (value != null) {
					// valueOf throws when the status is not a PlaylistStatus constant name.
					status = PlaylistStatus.valueOf(value);
				}

				if (status != null) {
					switch (status) {
						case ERROR_EXPANDING:
							hideRefresh();
							break;
						case ERROR_SAVING:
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
	 * Ignores every broadcast while this list is not the service's playlist. State changes update
	 * buttons, blinking and title, then redraw the rows and resync cache states; position
	 * broadcasts move the seek bar; now-playing text and error messages replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaying()) {
				return;
			}

			if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				int playerType = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

				// The STATE extra must name an AudioService.PlaybackState constant; a null or
				// unknown value makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					default:
						break;
					case Playing:
						refreshControls();
						updatePlayButtons(true);
						startBlinking();
						break;
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						startBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeCurrent("0:00");
						break;
					case Paused:
						updatePlayButtons(false);
						resumeBlinking();
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						startBlinking();

						// After a stop, a real title is blanked, but the no_track placeholder is
						// kept.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						}
						else {
							setTrackTitle("");
						}

						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int curPos = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					seekBar.setProgress(curPos);
					setTimeCurrent(TimeFormatter.format(curPos));
				}
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder; when the service is stopped, real
				// text is replaced by "" unless the title still shows the placeholder.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
						s = "";
					}
				}

				setTrackTitle(s);
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");

				if (s != null) {
					setTrackTitle(s);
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
	 * Non-null exactly while registered: set in onStart and nulled in onStop after unregistering.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Replaced in onStart by the player type read from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
}
