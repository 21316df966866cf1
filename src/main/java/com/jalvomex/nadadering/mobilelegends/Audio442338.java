/*
 * Shows one playlist of audio tracks in a RecyclerView and drives its playback through a bound
 * AudioService, while a bound AudioCacheService tracks download and cache state per track URI. The
 * playlist comes from a separate playlist manager service: this activity starts LOAD, EXPAND or
 * SAVE requests, passes playlists through the manager's static current-playlist slot, and reacts
 * to the local broadcasts it sends back. Playback state, position and title arrive as AudioService
 * broadcasts, which update the seek bar, title, play and pause buttons, and start a background
 * CacheSyncTask that brings each row's cache entry in line with files on disk and with the player.
 * onStart binds both services and registers the receivers, and onStop undoes this. Shuffle and
 * repeat modes are stored in a shared preferences file, and context menu actions set a track as
 * ringtone, notification or alarm sound after a write-settings and storage permission chain.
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
import android.graphics.Bitmap;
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

public class Audio442338 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Runs on a background thread and walks the playlist once, comparing each row's cache entry
	 * with the cache file on disk and, when the playback service is bound, with what the service
	 * is playing. It returns true when it changed at least one entry, so onPostExecute redraws the
	 * list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Set by startCacheSync before execute; doInBackground reads it without a null check, so a
		 * task must not be run without it.
		 */
		Audio442338 activity;

		@Override
		protected Boolean doInBackground(Void... counts)
		{
			// Set once any row reports a change and never reset, so one changed row is enough for
			// a redraw.
			boolean anyChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// The cache service reference is copied once, so the loop keeps using the same
				// instance even if the field changes meanwhile.
				AudioCacheService cacheService = activity.audioCacheService;
				// The cache settings are read once per run. A change to them during the loop is
				// only seen by the next run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Playback states are only applied when the service is playing this very
					// playlist; otherwise no row can match the current item.
					boolean currentPlaylistIsServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current item, so the comparisons below are made against it and not against a
					// real track.
					AudioItem currentItem = currentPlaylistIsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// The loop also ends early once cancel is requested, as onStop does, leaving
					// the remaining rows untouched.
					for (int n = 0; n < count && ! isCancelled(); ++n)
					{
						AudioItem audioItem = activity.playlist.getItem(n);
						boolean changed = false;
						String uri;
						boolean isCurrentItem;

						if (audioItem != null)
						{
							uri = audioItem.uri;
							isCurrentItem = audioItem.isSameAs(currentItem);
						}
						else // audioItem == null
						{
							// Null rows are skipped and count as unchanged.
							continue;
						}

						// Rows without a cache entry only reach the playback-state step below.
						if (cacheService.contains(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);

							// A pin survives only while caching is enabled and the cached file still
							// exists at the cache service's path. Otherwise the pin is cleared.
							if (cacheItem.cached)
							{
								// isCached also returns false when the URI is null or empty, so
								// such a pinned entry is always unpinned.
								if (! (cacheEnabled && activity.isCached(uri)))
								{
									cacheService.setCached(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded entry becomes pinned while caching is enabled and its file
								// exists, or goes back to NONE otherwise. Either way it counts as a
								// change.
								if (cacheEnabled && activity.isCached(uri))
								{
									cacheService.setCached(uri, true);
								}
								else
								{
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState cacheItemState = cacheItem.state;

							// With auto-download on, a queued entry is queued again, but only if it
							// can be downloaded and is not a live stream.
							if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
							{
								// Live streams and items that are not cacheable are left in the
								// queue without a new download request.
								if (audioItem.isCacheable() && ! audioItem.type.isLive())
								{
									cacheService.queueDownload(audioItem.uri);
								}
							}
							else if (
								(cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) &&
								!(currentPlaylistIsServicePlaylist && isCurrentItem)
							)
							{
								// Example: row 2 was PLAYING and the user starts row 5. On the
								// next run row 2 is no longer the current item, so it drops to
								// STOPPED here and row 5 gets its state in the next block.
								cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item's state is taken from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other service state nothing
						// is written for it here.
						if (currentPlaylistIsServicePlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								// isStreaming picks between the two playing states, so a track
								// played from its cached file and one played from the network are
								// marked differently.
								cacheService.setState(uri, (activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}

						if (changed)
						{
							anyChanged = true;
						}
					}
				}
				else // activity.audioService == null
				{
					// Without a playback service only pins and downloaded entries are reconciled;
					// PLAYING, STREAMING and PAUSED marks are left as they are.
					int count = activity.playlist.size();

					// Same cancel check as the other branch, so onStop can stop this loop too.
					for (int n = 0; n < count && ! isCancelled(); ++n)
					{
						AudioItem audioItem = activity.playlist.getItem(n);

						if (audioItem != null)
						{
							String uri = audioItem.uri;

							if (cacheService.contains(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);

								if (cacheItem.cached)
								{
									// A pinned entry whose file still exists while caching is
									// enabled needs no change and skips the anyChanged update.
									if (! (cacheEnabled && activity.isCached(uri)))
									{
										cacheService.setCached(uri, false);
									}
									else
									{
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.isCached(uri))
									{
										cacheService.setCached(uri, true);
									}
									else
									{
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}

								// Reached only after setCached or setState above.
								anyChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) // activity.audioCacheService == null
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// False here means the list is not redrawn. This is also what is returned when the
			// playlist or the cache service is missing.
			return anyChanged;
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(Boolean anyChanged)
		{
			// A cancelled task never touches the view, and the whole list is redrawn instead of
			// single rows.
			if (! isCancelled() && anyChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * Handles the playlist manager's answers. A load or an expansion replaces the shown playlist,
	 * carries over the stored shuffle and repeat modes, hands it to the playback service and
	 * redraws the list. A missing saved playlist leads to an expansion, and an expansion failure
	 * ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playlistCanBeUsedWithService;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			// Reached after loadSavedPlaylist succeeds, from onCreate or onRestart.
			if ("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it compares the service's
				// playlist with the old one. It is true when the service has no playlist or holds
				// the one this screen was showing.
				playlistCanBeUsedWithService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The manager hands its result over through this static slot and not inside the
				// intent; a null slot leaves the screen as it was.
				Playlist p = Audio442338_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					// Modes from preferences override whatever the loaded file held, so the user's
					// last choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs after the field already points to the new playlist, so its
					// match test compares the service's playlist with the new one.
					syncPlaylist(playlist);
					refreshList();
					refreshIndicators();
					// The freshly loaded playlist is written straight back through the manager
					// using the same file name.
					savePlaylistToFile();

					// syncPlaylist may already have handed the playlist over. This repeats the
					// step only when the service had nothing or was on the old playlist.
					if (playlistCanBeUsedWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// When the service is paused on this playlist, stopStatusBlink starts the
					// blinker, so the elapsed time flashes while paused.
					if (audioService != null && isServicePlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							stopStatusBlink();
						}
					}
				}
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved playlist, such as one older than the age limit, the tracks
				// are expanded from resources. The answer arrives as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED except for saving, which the expand request
				// already asked the manager to do with SAVE_AFTER_EXPANDING.
				playlistCanBeUsedWithService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist p = Audio442338_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					refreshIndicators();

					if (playlistCanBeUsedWithService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh progress ends even when the manager's slot is null.
				stopRefreshProgress();
			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only the ERROR action carries this extra; when it is null nothing happens.
				String statusName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_SAVING:
						{

							break;
						}

						case ERROR_LOADING:
						{

							break;
						}

						case ERROR_EXPANDING:
						{
							// Only a failed expansion has a visible refresh progress to end; the
							// other errors change nothing here.
							stopRefreshProgress();
							break;
						}

						default:
						{

							break;
						}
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

	/**
	 * Turns playback broadcasts from the service into UI updates for the music controls. It acts
	 * only while the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist, or any broadcast before the service is bound, are
			// dropped so another screen's playback cannot change these controls.
			if (! isServicePlayingPlaylist())
			{
				return;
			}

			if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
				intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					// Preparing shows the pause button and a zero position before the duration is
					// known.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						showStatusBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					// Stopped clears the title unless it already shows the no-track text, so that
					// text stays visible.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						showStatusBlink();
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					}

					case Playing:
					{
						// make sure that the seek bar is up-to-date
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						showStatusBlink();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						stopStatusBlink();
						break;
					}
				}

				// recyclerView is set in onCreate and used here without a null check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				// Each state change starts another cache sync, which moves the PLAYING, STREAMING,
				// PAUSED and STOPPED marks between rows.
				startCacheSync();
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra is written into the seek bar as is, so it uses the same unit
				// as the max set from getDuration.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no-track string. A text sent after the service stopped
				// is blanked unless the title already shows no-track, matching the Stopped case
				// above.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && ! statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
			{
				// A missing error message leaves the title unchanged.
				String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");

				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Receives the playback service once bound. It adopts or hands over the playlist, refreshes
	 * the controls and consumes any pending auto-play request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds the service through a reference whose get() can return null, which
			// is why audioService is checked below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isServicePlayingPlaylist())
				if (audioService.getState() == AudioService.PlaybackState.Paused) stopStatusBlink();

			// Without a playlist yet, as while a load is running, the service is left as it is;
			// the playlist broadcast hands it over later.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks takes this playlist but must not start playing by
				// itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// When the service already has the same playlist, its instance replaces the
					// local one in the field and the adapter, so both point to one object with one
					// current index and order.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An index from the launching intent wins over pendingAutoPlay. Both are cleared
				// once used so that a later rebind does not replay the track. As in the list
				// refresh, the track starts only when the service is stopped, or paused on another
				// playlist.
				if (autoPlayTrackIndex >= 0)
				{
					boolean currentPlaylistIsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && ! currentPlaylistIsServicePlaylist))
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			refreshIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service once bound, points it at its cache files and runs a first sync so
	 * rows show cached state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The shared cache file is named before this activity's own file is merged in.
			audioCacheService.useCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio442338_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The field is only cleared here and not set by any code in this class.
			cacheBinding = null;
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from onServiceConnected until onStop or a disconnect; onStop's unbinding depends on it.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as a bind is requested, so onStart does not bind twice while the connection is
	 * still pending.
	 */
	private boolean serviceStartRequested;
	private boolean cacheBound;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding cacheBinding;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Mirrors the title text shown; kept across recreation through the StatusText key and compared
	 * with the no-track string in several places.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds only the latest sync task, so onStop can cancel only that one.
	 */
	private Audio442338.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, saved while it is shown and restored when
	 * the dialog is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is non-null while the progress dialog with id 3 is
	 * up and is saved across recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of a live stream whose info page could not be used; isNewBadHtml compares against it to
	 * skip a second fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager instead of built in
	 * place.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate and consumed by onServiceConnected and refreshList, where it starts
	 * track 0.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the activity retains state for a configuration change and cleared in onPause.
	 */
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh progress request made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh action in the options menu; set only for playlists that must be expanded.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	int labelResId = -1;
	/**
	 * -1 means no request pending; otherwise 1 to 3 for ringtone, notification or alarm, also used
	 * as the permission request code.
	 */
	private int pendingRequestType = -1;
	/**
	 * Row index for the pending sound request, -1 when none.
	 */
	private int pendingItemIndex = -1;
	private int toolbarColor;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Flipped on every blinker tick, so the time view alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none; cleared after its
	 * first use.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Each tick first applies blinkVisible, then flips it; the tick rate is up to BlinkTimer.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Mirrors the service position into the seek bar and time label. It posts itself again every
	 * 1000 ms while playing and stops by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// -1 means no position; the label then shows 0:00 while the -1 is still passed
					// to setProgress.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// No repost once playback has stopped; refreshPlaybackUi posts the first run
					// again.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True whenever the service holds this playlist, whether playing, paused or stopped.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The cache service maps a URI to a local path and only that file's existence counts. It is
	 * false when the cache service is unbound or the path is null or empty.
	 */
	private boolean isCached(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
	}

	/**
	 * Gives the user-visible label used in the toast messages of setAsSound.
	 */
	private String getSoundTypeLabel(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}

			default:
			{
				// Only the three RingtoneManager types are accepted, matching the types setAsSound
				// is called with.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resId);
	}

	/**
	 * Before API 23 writing system settings needs no run-time check, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23 /* API 23 is the Marshmallow release, which introduced run-time permissions */)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A device counts as lacking telephony only when the manager exists and reports
	 * PHONE_TYPE_NONE; a null manager counts as having it.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Used to hide the ringtone menu entry and to refuse ringtones on devices without a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void requestWriteSettingsPermission(int type, int index)
	{
		// Kept in fields because the flow continues in onActivityResult after the settings screen
		// returns.
		pendingRequestType = type;
		pendingItemIndex = index;

		final String description = getString(R.string.write_settings_permission_request);

		showConfirmDialog(description, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system write-settings page for this package; request code 50
						// is the one onActivityResult matches.
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
						startActivityForResult(settingsIntent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						// Declining clears the pending request so a later settings result does
						// nothing.
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Second step of setting a sound: it makes sure storage write permission is held, asking for
	 * it if needed, then calls setAsSound. The request type doubles as the permission request
	 * code, so onRequestPermissionsResult can tell the three sound types apart.
	 */
	private void applyWithPermission(int type, int index)
	{
		pendingRequestType = type;
		pendingItemIndex = index;

		// With permission missing, the request is left pending and the work continues in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// A rationale dialog comes first only when the system says one should be shown;
			// otherwise permission is asked for at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String description = getString(R.string.file_save_permission_request);

				showConfirmDialog(description, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the field and not the type argument, as the dialog runs
								// later; a cancel in between resets it to -1.
								ActivityCompat.requestPermissions(Audio442338.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Type 1 maps to ringtone, 2 to notification and 3 to alarm; any other value sets
			// nothing but still clears the pending request.
			switch (type)
			{
				case 1:
				{
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not live, and that a ringtone request is on a device with
	 * telephony. Then it starts SetRingtoneService with the item, the playlist folder and the
	 * type; that service answers with RINGTONE_SET or ERROR.
	 */
	private void setAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				// An invalid index leaves item null, giving the could-not-get-item toast.
				if (playlist.isValidIndex(index)) item = playlist.getItem(index);

				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						// The folder is sent so that asset items can be found under it.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else // item == null
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else // playlist == null
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else // Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index and asks the service to play that row. The index moves
	 * even when the service is not bound, so the list shows the choice.
	 */
	private void playTrack(int position)
	{
		// The index changes before the item is read from the adapter, and it changes even when the
		// start below is skipped.
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		// The track is taken from the adapter; a null adapter or item means nothing is started.
		if (adapter != null) item = (AudioItem) adapter.getItem(position);

		// The service gets this playlist from index 0 without auto-play; the TRACK_INDEX extra
		// picks the track.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// When not yet bound, the same play intent is used to bind, and onServiceConnected
			// refreshes the UI once connected.
			if (! serviceBound)
			{
				serviceStartRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else // serviceBound == true
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Saves the current playlist through the manager to the JSON file name this activity uses
	 * everywhere.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.action.SAVE", null, this, Audio442338_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442338_playlist.json");
		// The manager reads the playlist from this static slot, so it must be set before the
		// service starts.
		Audio442338_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The limit is passed as MAX_AGE_MILLISECS. Callers pass 0 or one day
	 * (DateUtils.DAY_IN_MILLIS).
	 */
	private void loadSavedPlaylist(long maximumAgeInMilliSecs)
	{
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved playlist
		// fits the age limit.
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.action.LOAD", null, this, Audio442338_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442338_playlist.json");
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeInMilliSecs);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays. A
	 * seed playlist holding the path, source, modes and owner class is placed in the manager's
	 * slot first. The manager saves the result and broadcasts PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio442338_PlaylistManager.class
		);

		// The application context is used for the intent, while the expander gets this activity.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio442338/playlist_867437_245788_442338";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// ownerClassName is also sent as PLAYLIST_ID in the context menu's play intent.
		expander.ownerClassName = getClass().getName();

		// Must be set before startService so the manager finds the seed when it starts work.
		Audio442338_PlaylistManager.setCurrentPlaylist(expander.build());

		// The four arrays are sent as resource ids and read by the manager.
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442338_track_files);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442338_track_titles);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442338_track_descriptions);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442338_track_types);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442338_playlist.json");
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh progress stays until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING
		// arrives.
		startRefreshProgress();
	}

	/**
	 * Writes the scroll position and, with a playlist, its player state and current index into
	 * this activity's own preferences. refreshList reads listIndex back to restore the scroll
	 * position.
	 */
	private void savePlaybackPreferences()
	{
		if (layoutManager != null)
		{
			// Example: rows 3 to 9 fully visible gives 3; when no row is fully visible,
			// NO_POSITION becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null)
				{
					// Save the current list item index
					preferencesEditor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// name() of the enum is stored, so a later valueOf needs the same constant
						// names.
						preferencesEditor.putString("playerState", playlist.playerState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * A file shared by name with other activities, holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getModePreferences()
	{
		return this.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored shuffle mode. Because valueOf never returns null, the playlist, service
	 * and SEQUENTIAL fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences preferences = getModePreferences();

		if (preferences != null)
		{
			// With nothing stored the default SEQUENTIAL name is used; a stored name that is not a
			// constant makes valueOf throw.
			playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Same lookup as getShuffleMode, for repeat mode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getModePreferences();

		if (preferences != null)
		{
			// An unknown stored name makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Reuses one Toast, so a new message replaces the previous one instead of queueing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created once with empty text and then given new text each time.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator, stores the mode and shows the optional toast. Choosing SHUFFLE reshuffles each
	 * time, even when already shuffling.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null) playlist.shuffleMode = mode;

		// The local list is reshuffled before the service copy is compared with it below.
		if (mode == Playlist.ShuffleMode.SHUFFLE)
		{
			if (playlist != null) playlist.shuffle();
		}

		Playlist servicePlaylist = null;

		// The service's playlist may be the same object as the local one after onServiceConnected
		// adopted it.
		if (audioService != null) servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Skipped when hasSameOrder reports the local playlist matches; then only the
				// local shuffle above applies.
				if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) servicePlaylist.shuffle();
			}
		}

		// The icon follows the requested mode even when no playlist exists.
		updateShuffleIndicator(mode);

		// Stored so getShuffleMode, the menu and later screens read the same mode.
		SharedPreferences preferences = getModePreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, updates the indicator, stores it as
	 * REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// Here the service gets the mode directly, unlike shuffle, which goes through the
		// service's playlist.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences preferences = getModePreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio442338_activity_title);
	}

	/**
	 * Always gives "audio_event"; the callers in this class do not use the returned value.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the controls and list, restores saved dialog and title state, reads the auto-play
	 * request and either starts a playlist load or builds the playlist from resources. Services
	 * and receivers come later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Used in onStart and onStop to register and unregister the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio442338_activity_title);

		// The music controls are inflated from a stub; with NO_ID the inflated root keeps the id
		// from its own layout.
		ViewStub stub = (android.view.ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// Must be set before inflate to take effect.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// A stub that inflates nothing is hidden.
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		// Buttons are looked up only when the fields are still empty, and every control that
		// exists gets this activity as click listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Computed once per instance and used for the fallback share text.
		if (labelResId == -1) labelResId = ColorUtils.getLabelResId(this);

		// True when the track info dialog was showing or being prepared before the restart
		boolean restoringConfig = false;

		// Recreation restores track info text, the title and the refresh flags; the playlist
		// itself is reloaded below.
		if (savedInstanceState != null)
		{
			restoringConfig = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringConfig;
			// The key must match the one onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch running at save time also counts as restoring, so the saved playlist is
			// loaded without age limit.
			if (pendingTrackInfoItem != null) restoringConfig = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title is shown again right away instead of waiting for the service.
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The intent is read only on a fresh start, so recreation cannot replay an auto-play
		// request.
		final Intent intent = getIntent();

		if (intent != null && savedInstanceState == null)
		{
			// -1 when the extra is missing, which refreshList and onServiceConnected treat as no
			// request.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Reset on each create; only onServiceConnected and refreshList read it.
		pendingAutoPlay = false;

		// When the manager is already loading or expanding, no second request is sent; its
		// broadcast will bring the playlist.
		if (! Audio442338_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Decided from the track types and files arrays; an expandable playlist needs the
			// manager and shows a refresh action.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio442338_track_types, R.array.Audio442338_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// After a restart involving the track info dialog the age limit is 0. Otherwise it
				// is one day.
				loadSavedPlaylist(restoringConfig || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Plain playlists are built here synchronously from the four resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expanderBase = new Playlist.PlaylistExpander(this);
				expanderBase.path = "Audio442338/playlist_867437_245788_442338";
				Playlist.PlaylistExpander expander = expanderBase.fromResources(
					     this,
					     R.array.Audio442338_track_files,
					     R.array.Audio442338_track_titles,
					     R.array.Audio442338_track_descriptions,
					     R.array.Audio442338_track_types
				     );
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the flags already came from the bundle; only a fresh start computes
			// them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio442338_track_types, R.array.Audio442338_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the progress again when an expansion started earlier is still running.
			if (Audio442338_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();

		// Stays -1 when there is no display.
		if (display != null) displayRotation = display.getRotation();

		// -1 takes the toolbar theme's text colour; onToolbarSwatchReady can later pass a custom
		// colour.
		applyThemeColor(-1);
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Names of possible parent activities, read from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Resumes a sound request after the user returns from the write-settings page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code passed to startActivityForResult in requestWriteSettingsPermission.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// With both pending values set, the flow goes on to the storage permission step.
				if (pendingRequestType != -1 && pendingItemIndex != -1)
				{
					applyWithPermission(pendingRequestType, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}

		// The base class still sees every result, including request 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Inflates the list options menu, shows share as an action when shareAsAction is set and keeps
	 * refresh only for expandable playlists. A refresh progress asked for before this point is
	 * applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// shareAsAction starts as true and is not changed in this class, so share is always shown
		// as an action with its own icon.
		if (shareAsAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is cleared when there is no refresh action, so the progress calls fall
		// back to progressPending.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Replays a progress request from before the menu existed, such as an expansion
			// running at creation.
			if (progressPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class gets the inflater and menu with false as the last argument.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Ticks the shuffle and repeat menu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenu != null)
		{
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL ticks the "on" entry.
				MenuItem modeMenuItem = shuffleSubMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeMenuItem != null) modeMenuItem.setChecked(true);
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

		if (repeatMenu != null)
		{
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();

			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to the off entry for a mode not listed in the switch.
				int menuItemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case OFF:
					{
						menuItemId = R.id.repeat_mode_off;
						break;
					}

					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}
				}

				MenuItem modeMenuItem = repeatSubMenu.findItem(menuItemId);
				if (modeMenuItem != null) modeMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; items this class does not mark as handled go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;
		final int key = item.getItemId();

		switch (key)
		{
			case R.id.repeat_mode_off:
			{
				// Repeat choices need a playlist; without one they fall through to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}

				break;
			}

			// Shuffle choices leave itemHandled false, so the base class is asked too after the
			// mode is applied.
			case R.id.shuffle_mode_on:
			{

				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				itemHandled = true;
				break;
			}

			// Saves the scroll position first, so the rebuilt list can return there, then asks the
			// manager to expand again.
			case R.id.refresh:
			{
				savePlaybackPreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				// Scrolls only when the service holds this playlist and is not stopped; otherwise
				// a toast says there is no current track.
				if (isServicePlayingPlaylist() && ! audioService.isStopped())
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					itemHandled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}

			case R.id.share:
			{
				// Built from the service when it is prepared, else from the playlist's current
				// track, else the generic "listening to" label.
				String text = "";

				// Example: now-playing text "Intro" and a web URI give the listening-to text for
				// "Intro", a space, then the URI.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					// Only web URIs are shared, so asset or local paths never appear in the text.
					if (audioItem != null && audioItem.hasWebUri())
					{
						if (text.length() > 0) text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Same formatting as the context menu's share entry.
					AudioItem audioItem = playlist.getCurrentItem();

					text = buildNowPlayingText(audioItem);
				}

				// If there is no text, share a "Listening to ..." message instead
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				itemHandled = true;
				break;
			}
		}

		if (itemHandled)
		{
			return true;
		}
		else if (super.onOptionsItemSelected(item))
		{
			return true;
		}

		return false;
	}

	/**
	 * Finishes a sound request after the storage permission dialog. Request codes 1 to 3 are the
	 * sound types set in applyWithPermission, and a denial just drops the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared in every case, including codes passed on to the base class.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Binds the playback and cache services once, registers the three local receivers and
	 * refreshes the controls. onStop reverses each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on each start; the intents in this class send PLAYER_TYPE 0 regardless.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the AudioService to enable audio playback
		if (! serviceBound && ! serviceStartRequested)
		{
			serviceStartRequested = true;

			// The START action intent is used only for binding here; binding does not deliver it
			// to onStartCommand.
			Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound alongside, under the same guard, so it is not bound
			// twice.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks keep each receiver from being registered twice; onStop sets them back to
		// null.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Shows current state at once instead of waiting for the service to connect or broadcast.
		refreshPlaybackUi();
	}

	/**
	 * Saves the playlist, cancels the cache sync, unbinds both services, unregisters the receivers
	 * and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Stops the blink and shows the time; onServiceConnected starts the blink again when the
		// screen comes back paused.
		showStatusBlink();

		// No save is started while the manager is already saving or expanding, since that work
		// ends with its own save.
		if (playlistExpandable)
		{
			if (! Audio442338_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistToFile();
			}
		}

		// Cancelling here makes onPostExecute skip the redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both unbinds depend on the playback flag; serviceStartRequested is reset so the next
		// onStart binds again.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again after the activity returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Fills the track info dialog (id 2) from the trackInfo fields, or for the progress dialog (id
	 * 3) starts the task that fetches the info. Each fetch ends in showTrackInfo, which swaps
	 * dialog 3 for dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Each optional field hides its heading, divider and text when empty, so only filled
			// sections show.
			case 2: // track info
			{
				// Nothing is filled when the dialog is not meant to be shown or its view does not
				// exist.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					// An empty title shows a fixed placeholder text instead.
					if (titleText != null) titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);

					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Same show-or-hide pattern as for album, year, shoutcast and description
					// below.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);

					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);

					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					// Only a filled description restores the saved scroll offset.
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog's layout, when the
								// content height is known.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							// Returns early; the ending return below does the same for every other
							// path.
							return;
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}

				return;
			}

			// Picks a fetcher for the pending track: a metadata fetch for live streams, an asset
			// reader for packaged files, and a stream reader for the rest. The running task is
			// kept in trackInfoTask so the progress dialog can cancel it.
			case 3: // getting track info
			{
				final AudioItem audioItem = pendingTrackInfoItem;

				if (audioItem != null)
				{
					// Live streams get server metadata instead of file tags.
					if (audioItem.type.isLive())
					{
						// A stream whose URL equals lastBadHtml is not fetched again; empty
						// metadata is shown right away.
						if (isNewBadHtml(audioItem.uri))
						{
							pendingTrackInfoItem = audioItem;

							MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio442338$16(this, audioItem));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { audioItem.uri });
						}
						else // the stream's html is already known to be bad
						{
							// Empty metadata makes prepareTrackInfo fall back to the item's title
							// and description.
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					}
					else // audioItem.type.isLive() == false
					{
						pendingTrackInfoItem = audioItem;

						final Audio442338$17 callback = new Audio442338$17(this, audioItem);

						// Assets must be opened through the asset manager, so a file descriptor is
						// passed to the task.
						if (audioItem.isAsset())
						{
							AssetInfoTask assetInfoLoader = new AssetInfoTask(callback);
							trackInfoTask = assetInfoLoader;

							try
							{
								String assetFolder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "intro.mp3" open
								// "music/intro.mp3"; a null or empty folder opens "intro.mp3".
								String path = (assetFolder == null || "".equals(assetFolder) ? audioItem.uri : assetFolder + "/" + audioItem.uri);
								assetInfoLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the pending state is cleared
								// and a callback is posted to the handler.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null)
								{
									// Posted so it runs after onPrepareDialog returns.
									handler.post(new Audio442338$18(this, audioItem));
								}
							}
						}
						else // Audio item is not an asset
						{
							// Files that are not assets are read from their URI by a stream task
							// with the same callback.
							StreamInfoTask artworkTask = new StreamInfoTask(callback);
							trackInfoTask = artworkTask;
							artworkTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else // audioItem == null
				{
					// Without an item the progress dialog is removed with the error toast, posted so it
					// runs after this call returns.
					if (handler != null) handler.post(new Audio442338$19(this));
				}

				break;
			}
		}
	}

	/**
	 * Creates the track info dialog (id 2) and the indeterminate progress dialog (id 3). Their
	 * listeners keep showingTrackInfo and the fetch task in step with what is on screen.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // track info
			{
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// OK and cancel both clear the flag, so a later recreation does not
							// show the dialog again.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			case 3: // getting track info
			{
				// Cancelling this dialog stops the fetch.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// With no task set, as after a fetch has ended, cancelling changes
						// nothing.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// The dialog is removed instead of dismissed, so the next
							// showDialog(3) builds and prepares a fresh one.
							removeDialog(3);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Attaches or updates the adapter, starts a cache sync, restores the saved scroll position
	 * and, with a bound service, consumes a pending auto-play request.
	 */
	private void refreshList()
	{
		// Called before the view exists it does nothing, including no cache sync.
		if (recyclerView == null) return;

		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap the playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442338));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// Every list refresh reconciles the rows' cache states.
		startCacheSync();

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			// Uses the index saved by savePlaybackPreferences, 0 when none.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a playlist or a bound service any auto-play request waits for
		// onServiceConnected.
		if (playlist != null && audioService != null)
		{
			// A pending auto-play request is consumed here whether or not it plays. It plays only
			// when the service is stopped, or when it is paused on another playlist.
			if (autoPlayTrackIndex >= 0)
			{
				boolean currentPlaylistIsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! currentPlaylistIsServicePlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean currentPlaylistIsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! currentPlaylistIsServicePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// No request pending, so nothing to clear.
				return;
			}

			pendingAutoPlay = false;
		}
	}

	// Context menu groups: 6 = track info, 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share
	@Override
	public void onCreateContextMenu(ContextMenu menu, final int index)
	{
		// An item id on each entry carries the row index and the group id carries the action,
		// which onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(index))
		{
			final AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// The track info entry is offered only when the row has an item.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with telephony, matching the check in
			// setAsSound.
			if (ringtoneEnabled && hasTelephony()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Carries out a context menu action; the item id is the row index and the group id picks the
	 * action. Groups 1 to 3 start the sound flow, 4 shares, 6 shows track info, and 11 to 19 play,
	 * download, pause, stop, rewind or remove rows from the cache.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int key = item.getItemId();

		// Entries without a row index go to the base class.
		if (key == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Unknown groups fall to the base class in the default case.
		switch (item.getGroupId())
		{
			case 6: // track info
			{
				// onPrepareDialog for id 3 reads pendingTrackInfoItem, so it must be set before
				// showDialog.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(key);

					if (audioItem != null)
					{
						audioItem.type.isLive();
						pendingTrackInfoItem = audioItem;
						// Shows the progress dialog, whose preparation starts the fetch.
						showDialog(3);
					}
				}

				return true;
			}

			case 1: // ringtone
			{
				if (ringtoneEnabled)
				{
					// Without write-settings access the user is sent to the system page first; the
					// flow resumes in onActivityResult.
					if (canWriteSettings())
					{
						applyWithPermission(1, key);
					}
					else // canWriteSettings() == false
					{
						requestWriteSettingsPermission(1, key);
					}
				}

				return true;
			}

			case 2: // notification sound
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						applyWithPermission(2, key);
					}
					else
					{
						requestWriteSettingsPermission(2, key);
					}
				}

				return true;
			}

			case 3: // alarm sound
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						applyWithPermission(3, key);
					}
					else
					{
						requestWriteSettingsPermission(3, key);
					}
				}

				return true;
			}

			case 4: // share
			{
				if (shareEnabled)
				{
					// Stays null on error, so no chooser is started.
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(key);

						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);

							// If there is no text, share a "Listening to ..." message instead
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else // audioItem == null
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else // playlist == null
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}

				return true;
			}

			// Downloads the track and starts playback through a play PendingIntent. Live streams
			// and items that cannot be cached are ignored.
			case 11: // play now
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(key);

					// Same rule as for auto-download in CacheSyncTask.
					if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLive())
					{
						// The play and load PendingIntents get separate request codes from
						// IdGenerator, so one cannot replace the other.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;

						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", key);
						playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
						// The prefix and load intent are included so the playback service can
						// reach this playlist's manager.
						playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442338_PlaylistManager.getActionPrefix());
						if (trackTitle != null && (! trackTitle.isEmpty())) playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", trackTitle);
						// Wrapped as a PendingIntent so another component can run the playlist
						// load later.
						Intent playlistLoadIntent = Audio442338_PlaylistManager.createLoadIntent(this, "Audio442338_playlist.json");
						// Flags 0 means an existing matching PendingIntent with the same request
						// code would be reused.
						playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						final PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
						// A null PendingIntent leads to the unable-to-start toast instead.
						if (playIntentPending != null)
						{
							// Bound service first; otherwise the same request goes to the cache
							// service by intent with AUTOPLAY true.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, playIntentPending);
							}
							else // audioCacheService == null
							{
								final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
								intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", playIntentPending);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else // playIntentPending == null
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				return true;
			}

			// Queues a download without playback, with the same cacheable and not-live rule.
			case 12: // download
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(key);

					// Without a bound cache service the request is sent by intent with AUTOPLAY
					// false.
					if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
						else // audioCacheService == null
						{
							final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				return true;
			}

			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13: // stop download
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(key);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				return true;
			}

			// Both groups play the row through playTrack.
			case 14:
			case 15: // play
			{
				playTrack(key);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause and stop act only when the service holds this playlist and the row is its
			// current track.
			case 16: // pause
			{
				// Pause and stop go to the service as intents built from its own action strings.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(key))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				return true;
			}

			case 17: // stop
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(key))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				return true;
			}

			// Rewinds to the start: seeks when the row is playing in the service and resets the
			// int value the cache service stores under the row's URI.
			case 18: // rewind
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					// The row is playing only when the service has this playlist and the row is
					// its current index.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(key))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) audioCacheService.setIntValue(playlist.getUri(key), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						// For other rows only the stored value is reset, so the track later starts
						// from 0.
						audioCacheService.setIntValue(playlist.getUri(key), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}

				return true;
			}

			// Removes the track from the cache through the bound service or, failing that, by a
			// DELETE intent.
			case 19: // remove from cache
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(key);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFromCache(audioItem.uri);
						}
						else
						{
							final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}

				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Saves the track info dialog, the title and the refresh flags so onCreate can restore them;
	 * the keys must match those read there.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending; its presence makes onCreate treat the restart as
		// restoring.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the last saved value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackPreferences();
		// Reset here; set only by onRetainCustomNonConfigurationInstance.
		retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Flags that the activity is retaining state across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels a running track info fetch and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Tints the music controls panel with the toolbar's primary colour and re-tints the controls
	 * with the dark colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int darkPrimaryColor)
	{
		// Set the background color of the music controls panel to the primary color of the toolbar swatch
		if (primaryColor != -1)
		{
			// Kept for the panel; -1 is treated as no colour and leaves the panel unchanged.
			toolbarColor = primaryColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
		}

		// A dark colour of -1 makes applyThemeColor fall back to the toolbar theme colour.
		applyThemeColor(darkPrimaryColor);
	}

	/**
	 * Sets the active and inactive colours and tints every control with them. -1 means the active
	 * colour comes from the toolbar theme's text colour; any other value is used as is.
	 */
	private void applyThemeColor(int customColor)
	{
		// With -1 and no toolbar theme, activeColor keeps its previous value.
		if (customColor == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else // customColor != -1
		{
			activeColor = customColor;
		}

		// inactiveColor starts as the active colour and becomes the theme's secondary text colour
		// when there is a toolbar theme.
		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			// Used only for the shuffle and repeat indicators; the other controls use activeColor.
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setTextColor(activeColor);
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(activeColor);
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Tapping a row plays it. Negative indexes are ignored.
	 */
	@Override
	public void onItemClick(int index)
	{
		// A negative index stands for a tap without a row.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handles the music control buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				// Play hands the playlist to the service and plays from the playlist's current
				// index, or 0 without a playlist.
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Example: current index 4 sends TRACK_INDEX 4; a null playlist sends 0.
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}

					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}

				// Previous and next move the service when it holds this playlist; otherwise only
				// the local index moves and the list is redrawn.
				case R.id.prev:
				{
					// When the service is on another playlist, it is left alone.
					if (isServicePlayingPlaylist())
					{
						final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				case R.id.next:
				{
					if (isServicePlayingPlaylist())
					{
						final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							// MANUAL tells the playlist that the user moved it.
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();

					// Starts from the stored mode, not the playlist's, so the cycle follows what
					// the menu shows.
					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}

					break;
				}

				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;
				}
			}
		}
	}

	/**
	 * On return to the screen, an expandable playlist is brought up to date from the manager's
	 * last status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Plain playlists are already complete, so only expandable ones are reloaded.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio442338_PlaylistManager.readStatus(this);

			// EXPANDED starts a new expansion; SAVED loads the file with the one-day limit. Other
			// statuses change nothing.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml, meaning its page has not been
	 * recorded as unusable.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && ! url.equals(lastBadHtml);
	}

	/**
	 * Called when a fetch ends. It clears the pending state at once, then on the main thread swaps
	 * the progress dialog for the filled track info dialog.
	 */
	void showTrackInfo(AudioItem audioItem, TrackMetadata result)
	{
		// Cleared before posting so a recreation in between does not restart the fetch.
		pendingTrackInfoItem = null;
		final AudioItem item = audioItem;
		trackInfoTask = null;

		if (handler != null)
		{
			// Posted because fetch callbacks can arrive while dialogs must not change, and the
			// handler runs it on the main thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio442338.this.removeDialog(3);
					Audio442338.this.prepareTrackInfo(item, result);
					Audio442338.this.trackInfoScrollY = 0;
					Audio442338.this.showingTrackInfo = true;
					Audio442338.this.showDialog(2);
					// The result is not used; lastBadHtml is not changed here.
					Audio442338.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the trackInfo fields for dialog 2. Without metadata only title and description are
	 * used; with metadata the song title is added under the track title and the listener figures
	 * go in the shoutcast section.
	 */
	private void prepareTrackInfo(AudioItem audioItem, TrackMetadata result)
	{
		// empty() is compared by identity, so only that shared object counts as no metadata.
		if (result == null || result == TrackMetadata.empty())
		{
			trackInfoTitle = audioItem.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = audioItem.description;
		}
		else // result != null && result != TrackMetadata.empty()
		{
			// Uses the system line separator for the blank lines in the title and the status
			// lines.
			String lineSeparator = System.getProperty("line.separator");
			// Example: title "Radio" and song "Intro" give "Radio", an empty line, then "Intro";
			// an empty song title leaves "Radio".
			trackInfoTitle = (result.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + result.getSongTitle() : audioItem.title);

			// A non-zero status shows as online; the listener counts and bitrate fill the
			// formatted strings.
			StringBuilder sb = new StringBuilder()
				.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, result.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, result.bitrate));

			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			// Artist, album and year stay empty, so their sections are hidden.
			trackInfoShoutcast = sb.toString();
			trackInfoDescription = audioItem.description;
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only while playing and the service holds this
	 * playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// A true argument alone is not enough; the service must also be on this playlist.
		boolean isServicePlayingPlaylist = (playing && isServicePlayingPlaylist());

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (isServicePlayingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isServicePlayingPlaylist)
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
	 * Looks the view up lazily and keeps it.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * Sets the title text and remembers it in statusText, which is saved and compared with
	 * no-track elsewhere.
	 */
	private void setTrackTitle(String text)
	{
		// Stored even when the view is missing, so the text survives until the view exists.
		statusText = text;
		// playTrack and onStop clear the field, so the view is found again here.
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Collapses the refresh action view and forgets any pending start.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			// Without the menu item there is nothing to collapse.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * Expands the refresh action view, or records the request when the menu is not built yet.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else // refreshMenuItem == null
		{
			// onCreateOptionsMenu checks this flag and calls this method again.
			progressPending = true;
		}
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping its place. When the
	 * service was playing the same playlist in another form, the new copy gets the service's
	 * current track and state before replacing it.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		// Without a bound service or a new playlist nothing happens.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// Called once before the comparisons below.
				Playlist.prepare();

				// Callers set the playlist field to the new playlist first, so this compares the
				// service's playlist with the new one.
				if (! servicePlaylist.matches(playlist))
				{
					// A service playing an unrelated playlist keeps it; setPlaylist below is
					// skipped.
					if (! servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's own current index is used only when the item there is still
					// what the service plays.
					int index = servicePlaylist.getCurrentIndex();

					// Example: the service's index is 3 but it now plays a track that moved after
					// a reshuffle, so the track is looked up in the new playlist instead.
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null)
						{
							// Matched by item first, then by URI when the item itself is not
							// found.
							index = newPlaylist.indexOf(audioItem);
							// Example: the track was loaded again with a new object but the same
							// URI, so indexOfUri finds it.
							if (index == -1) index = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					// An index not found (-1) leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}

				// Copied so the new playlist reports the same player state as the service.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached whenever the service had no playlist or one it may replace.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Re-reads the seek bar and brings seek bar, times, title and buttons in line with the
	 * service. When the service is not on this playlist, everything is reset to the no-track state
	 * and the list is redrawn.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on each call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// Seeking is possible only while the service holds this playlist.
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// Max is the duration, in the same unit as getCurrentPosition and the
					// POSITION_CHANGED extra.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no text is shown yet or it reads no-track,
					// so an error message already shown stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();

					// -1 means no position yet, shown as 0.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the once-per-second updater only while playing.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on each refresh and replaces the old one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; setProgress calls from broadcasts and the updater
						// come with fromUser false.
						if (fromUser && audioService != null)
						{
							if (isServicePlayingPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});

				// Playing state decides the buttons, with the same playlist check inside
				// updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disabled so the user cannot seek when this playlist is not the one loaded in the
				// service.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showStatusBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Puts the seek bar and elapsed label back to zero, looking the seek bar up if needed.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Starts the blinker, so the elapsed time begins to flash; the paused states call this.
	 */
	private void stopStatusBlink()
	{
		if (statusBlinker != null)
		{
			statusBlinker.start();
		}
	}

	/**
	 * Stops the blinker and leaves the elapsed time shown; it does nothing until the time view has
	 * been found.
	 */
	void showStatusBlink()
	{
		if (statusBlinker != null && currentTimeView != null)
		{
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gives the shuffle indicator the active colour for SHUFFLE and the normal icon in the
	 * inactive colour otherwise.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// SHUFFLE only changes the tint and keeps whatever icon is set.
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the repeat indicator's icon and tint: the repeat-one icon for ONE_TRACK, the normal
	 * icon otherwise. OFF and unknown modes get the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The primary-colour filter is replaced by the next line, so ALL_TRACKS ends
					// tinted with activeColor.
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case OFF:
				{
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Re-applies both indicators from the stored modes, as after a playlist is loaded.
	 */
	private void refreshIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Shows an OK and Cancel dialog; one listener serves both buttons and tells them apart by the
	 * which argument.
	 */
	private void showConfirmDialog(String description, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener okCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(description)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(okCancelListener)
				.create()
				.show();
	}

	/**
	 * Builds the share text for a track: title with artist, album and year in brackets, plus a web
	 * URI, all inside the listening-to string. A track without a title falls back to its URI.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		StringBuilder builder = new StringBuilder();

		if (item != null)
		{
			String title = item.title;

			// Without a title the raw URI is used, with no web-URI check.
			if (title == null || title.length() == 0)
			{
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					builder.append(item.uri);
				}
			}
			else // title != null && title.length() > 0
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Example: title "Intro", artist "Band", album "Live Set" gives "Intro (Band, Live
				// Set)"; with only the album it gives "Intro (Live Set)".
				if (hasArtist || hasAlbum || hasYear)
				{
					builder.append(title).append(" ").append("(");

					if (hasArtist)
					{
						builder.append(artist);

						if (hasAlbum)
						{
							builder.append(", ").append(album);
						}

						if (hasYear)
						{
							builder.append(", ").append(year);
						}
					}
					else if (hasAlbum)
					{
						builder.append(album);

						if (hasYear)
						{
							builder.append(", ").append(year);
						}
					}
					else if (hasYear)
					{
						builder.append(year);
					}

					builder.append(")");
				}
				else
				{
					builder.append(title);
				}

				// Example: a web URI turns "Intro" into "Intro" followed by a space and the URI.
				if (item.hasWebUri())
				{
					if (builder.length() > 0) builder.append(" ");
					builder.append(item.uri);
				}
			}
		}

		// Always wrapped in the listening-to string, even for a null item, where the inserted part
		// is empty.
		return getString(R.string.listening_to, builder.toString());
	}
}
