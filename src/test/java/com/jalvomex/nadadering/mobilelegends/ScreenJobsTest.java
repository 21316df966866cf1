/*
 * Runs every job below once for each Audio activity the manifest declares, driving the real
 * activity through Robolectric's ActivityController. Each test opens the screen with open() and
 * acts through helpers such as tap, click, seek, option and contextItem. Every helper ends with
 * settle(), the loop that moves the app forward: the host delivers started intents, those
 * addressed to the screen's own classes are recorded, and the main looper is idled until a
 * condition holds. Results are read from the views, the dialogs, the toasts and AudioService.
 * setUp and tearDown create and remove the screen, the host and the server around each test.
 */
package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.jalvomex.nadadering.mobilelegends.server.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The jobs of an audio screen, one test each, run over every screen the manifest
 * declares. The test stands in for the system around the app: it delivers each started intent to
 * its service, hands the screens the services' binders, and runs the main looper; the media
 * server stand-in runs on a free port, and the screens' URLs follow it in place of the setting
 * R.string.media_server, so that builds beside this one don't compete for a port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
  /**
   * Each test runs once per screen. The manifest is read from a path relative to the working
   * directory, and every <activity> whose name is "." followed by Audio and six digits becomes one
   * parameter. The name pattern labels each run with the screen's name.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> screens() throws Exception {
    String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
    List<Object[]> screens = new ArrayList<>();
    Matcher m = Pattern.compile("<activity android:name=\"\\.(Audio\\d{6})\"").matcher(manifest);
    while (m.find()) {
      screens.add(new Object[] {m.group(1)});
    }
    return screens;
  }

  /**
   * The screen's simple class name, for example Audio442494. It is appended to the package name to
   * form class, resource and action names.
   */
  private final String screen;
  private Application app;
  private MediaServer server;
  /**
   * Used only through service, deliver, isIdle and destroy: it returns a service instance by
   * class, hands over the intents it delivers, and reports when all work has finished.
   */
  private AppHost host;
  /** The actions of the intents delivered to the screen's playlist service, in order */
  private final List<String> playlistActions = new ArrayList<>();
  /**
   * Null until a test opens the screen. tearDown uses it to shut the screen down.
   */
  private ActivityController<? extends Activity> controller;
  private Activity activity;

  public ScreenJobsTest(String screen) {
    this.screen = screen;
  }

  /**
   * The server starts first, so its port can be written into Playlist.mediaServer before any
   * screen builds a URL. The host is created last, once the environment is in place.
   */
  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = new MediaServer(0).start();
    Playlist.mediaServer = "http://localhost:" + server.getPort();
    TestMedia.install();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host = new AppHost(app);
  }

  /**
   * The screen is shut down before the host and the server. server may be null because one test
   * stops the server itself. Playlist.mediaServer is reset so that other test classes see it unset
   * again.
   */
  @After
  public void tearDown() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    host.destroy();
    if (server != null) {
      server.stop();
    }
    Playlist.mediaServer = null;
  }

  // ---------------------------------------------------------------------------------------------
  // The jobs

  /** 1. The screen opens titled, with its tracks; a podcast feed is expanded and saved, then loaded. */
  @Test
  public void opensTitledWithItsTracks() {
    // With a feed, the first open loads, finds no saved playlist and expands the feed. The saved
    // file appears only after expansion finishes, hence the settle. The reopened screen must load
    // that file without expanding again and show the same rows.
    open();
    assertEquals(app.getString(res("string", screen + "_activity_title")), activity.getTitle().toString());
    assertEquals(expectedTitles(), rowTitles());
    if (hasFeed()) {
      assertEquals(Arrays.asList(action("LOAD"), action("EXPAND")), playlistActions);
      settle(() -> new File(app.getFilesDir(), playlistFile()).exists());
      reopen();
      assertEquals(action("LOAD"), playlistActions.get(0));
      assertFalse(playlistActions.contains(action("EXPAND")));
      assertEquals(expectedTitles(), rowTitles());
    }
  }

  /** 2. Tapping a track plays it through AudioService; pause, play, next, previous, seek, Stop. */
  @Test
  public void tapPlaysThroughTheService() {
    open();
    // The first remote track's row. Its duration and title are then checked through the service
    // and the player bar.
    int row = rowOf(type("remote"));
    tap(row);
    AudioService service = audio();
    settle(service::isPlaying);
    assertEquals(rowTitles().get(row), service.getCurrentItem().title);
    assertTrue(text(R.id.track_title).contains(rowTitles().get(row)));
    assertEquals(TimeFormatter.format(service.getDuration()), text(R.id.time_total));
    assertTrue(service.getDuration() > 0);

    click(R.id.pause);
    settle(service::isPaused);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    settle(service::isPlaying);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

    click(R.id.next);
    // Next from the last row wraps to row 0, which the modulo mirrors.
    settle(() -> rowTitles().get((row + 1) % rows()).equals(service.getCurrentItem().title));
    click(R.id.prev);
    settle(() -> rowTitles().get(row).equals(service.getCurrentItem().title));

    // 1500 ms shows as "0:01". The service position may differ by up to 100 ms.
    seek(1500);
    assertEquals(1500, service.getCurrentPosition(), 100);
    assertEquals("0:01", text(R.id.time_current));

    option(R.id.stop);
    settle(service::isStopped);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
  }

  /** 3. Repeat and shuffle from their buttons (with toasts) and the menu, kept on reopening. */
  @Test
  public void repeatAndShuffleAreSetAndKept() {
    open();
    // Each click on the repeat button moves to the next mode, starting from the screen's initial
    // mode: ONE_TRACK, then ALL_TRACKS, then OFF, each announced by its toast.
    String[] repeatToasts = {"repeating_current_song", "repeating_all_songs", "repeat_is_off"};
    Playlist.RepeatMode[] repeatModes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
    for (int i = 0; i < 3; i++) {
      click(R.id.indicator_repeat);
      assertEquals(app.getString(res("string", repeatToasts[i])), ShadowToast.getTextOfLatestToast());
      assertEquals(repeatModes[i], audio().getRepeatMode());
    }
    click(R.id.indicator_shuffle);
    assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

    // The menu choices are set just before reopening. Both the menu's checked items and the
    // service must still show them afterwards.
    option(R.id.repeat_mode_all);
    option(R.id.shuffle_mode_on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
    reopen();
    Menu menu = optionsMenu();
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
  }

  /** 4. Go to current track: its toast when nothing plays, none while a track plays. */
  @Test
  public void goToCurrentTrack() {
    open();
    option(R.id.goto_current_track);
    assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    // Count the toasts so far. While a track plays, going to the current track must add no toast.
    int toasts = ShadowToast.shownToastCount();
    tap(rowOf(type("asset")));
    settle(audio()::isPlaying);
    option(R.id.goto_current_track);
    assertEquals(toasts, ShadowToast.shownToastCount());
  }

  /** 5. Track info: the progress dialog, then the tags of an asset and a remote file, the stream's status. */
  @Test
  public void trackInfoShowsTagsAndTheStreamStatus() throws Exception {
    open();
    // Robolectric names a file-descriptor data source after the descriptor; name the assets' alike,
    // so that the tags given here reach the screen's own lookup.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
    DataSource remote = DataSource.toDataSource(itemUri(type("remote")));
    ShadowMediaMetadataRetriever.addMetadata(remote, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Tones");

    // Not settled, so the progress dialog is still the latest dialog when it is checked.
    // infoDialog then settles until the info dialog is showing.
    contextItem(rowOf(rowWithUri("a.wav")), R.string.audio_context_menu_track_info, false);
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    assertEquals("Tone Maker", infoDialogText(R.id.artist_text));

    contextItem(rowOf(type("remote")), R.string.audio_context_menu_track_info);
    assertEquals("Far Tones", infoDialogText(R.id.album_text));

    contextItem(rowOf(type("live")), R.string.audio_context_menu_track_info);
    AlertDialog info = infoDialog();
    String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
    // The stream status text must contain the bitrate and online status that the test media server
    // reports.
    assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, MediaServer.BITRATE)));
    assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
    assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith(MediaServer.SONG_TITLE));
    closeInfoDialog(info);

    // Recreated while it looks up an asset, the screen prepares the restored progress dialog (3)
    // before a feed's playlist is loaded again, and still shows the track's info.
    contextItem(rowOf(rowWithUri("a.wav")), R.string.audio_context_menu_track_info, false);
    controller.recreate();
    activity = controller.get();
    activity.showDialog(3);
    assertEquals(rowWithUri("a.wav"), infoDialogText(R.id.title_text));
  }

  /** 6. Ringtone, notification sound and alarm through the permission checks to SetRingtoneService. */
  @Test
  public void setsTheTrackAsRingtoneNotificationAndAlarm() {
    open();
    int row = rowOf(type("asset"));
    // Denying write-settings makes the first pick show a dialog. Its positive button leads to the
    // system settings screen, which is started for a result.
    setWriteSettings(false);
    contextItem(row, R.string.audio_context_menu_notification_sound);
    clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    setWriteSettings(true);
    // With write-settings now allowed, the returned result leads the screen on to request the
    // storage permission.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // 0 is PackageManager.PERMISSION_GRANTED. The grant is delivered by hand because Robolectric
    // does not answer the request.
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
    settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

    // Both permissions are now held, so these picks go straight to the service with no dialogs.
    contextItem(row, R.string.audio_context_menu_ringtone);
    contextItem(row, R.string.audio_context_menu_alarm_sound);
    settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null
        && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
  }

  /** 7. Sharing a track: the "listening to" text, from the menu and from the context menu. */
  @Test
  public void sharesTheTrack() {
    open();
    option(R.id.share);
    // With nothing playing, the shared text names the app.
    assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());

    int remote = rowOf(type("remote"));
    contextItem(remote, R.string.audio_context_menu_share);
    // A row shared from its context menu gives its title and its uri, separated by a space.
    assertEquals(app.getString(R.string.listening_to, rowTitles().get(remote) + " " + itemUri(remote)), sharedText());

    tap(remote);
    settle(audio()::isPlaying);
    option(R.id.share);
    assertTrue(sharedText().startsWith(app.getString(R.string.listening_to, audio().getNowPlayingText())));
  }

  /** 8. Refresh expands the feed again, and the list shows the new playlist. */
  @Test
  public void refreshExpandsTheFeedAgain() throws Exception {
    // A screen without a feed offers no Refresh in its menu.
    if (!hasFeed()) {
      open();
      assertNull(optionsMenu().findItem(R.id.refresh));
      return;
    }
    // A playlist saved before the feed had episodes: the other tracks
    List<List<String>> tracks = new ArrayList<>();
    for (String which : new String[] {"files", "titles", "descriptions", "types"}) {
      tracks.add(new ArrayList<>(array(which)));
    }
    // Removes every podcast track from all four lists at the same index, so the lists stay
    // parallel. indexOf is repeated until no podcast entry is left.
    for (int i = tracks.get(3).indexOf("podcast"); i != -1; i = tracks.get(3).indexOf("podcast")) {
      for (List<String> track : tracks) {
        track.remove(i);
      }
    }
    String[][] arrays = new String[4][];
    for (int i = 0; i < 4; i++) {
      arrays[i] = tracks.get(i).toArray(new String[0]);
    }
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
    builder.path = audioFolder();
    builder.ownerClassName = app.getPackageName() + "." + screen;
    // Saved under the screen's folder, owner and file name before the screen opens, so the screen
    // loads this file instead of expanding the feed.
    new Playlist.PlaylistLoader(builder.addTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build()).save(app, playlistFile());
    controller = Robolectric.buildActivity(screenClass()).setup();
    activity = controller.get();
    // Waits only for rows and idle. Unlike open(), it does not expect the expanded titles.
    settle(() -> rows() > 0 && host.isIdle());
    assertEquals(tracks.get(1), rowTitles());

    option(R.id.refresh);
    settle(() -> expectedTitles().equals(rowTitles()));
    assertTrue(playlistActions.contains(action("EXPAND")));
  }

  /** 9. Download for offline use, play from the download, delete the download. */
  @Test
  public void downloadsPlaysAndDeletesADownload() {
    open();
    int remote = rowOf(type("remote"));
    String uri = itemUri(remote);
    AudioCacheService cache = host.service(AudioCacheService.class);
    // Download-and-play must fetch the file into the cache and then play it from there: the item
    // keeps its remote uri, but playback is not streaming.
    contextItem(remote, R.string.audio_context_menu_download_and_play);
    settle(() -> audio().isPlaying());
    File file = new File(cache.getPath(uri));
    assertTrue(file.exists());
    assertEquals(uri, audio().getCurrentItem().uri);
    assertFalse(audio().isStreaming());

    // Playback is stopped before deleting, and then the cached flag is awaited.
    option(R.id.stop);
    settle(audio()::isStopped);
    contextItem(remote, R.string.audio_context_menu_delete_download);
    settle(() -> !cache.getItem(uri).cached);
    assertFalse(file.exists());
  }

  /** 10. The playback notification opens the screen again. */
  @Test
  public void playbackNotificationOpensTheScreen() throws Exception {
    open();
    tap(rowOf(type("asset")));
    settle(audio()::isPlaying);
    Notification notification = shadowOf(audio()).getLastForegroundNotification();
    // Sending the notification's PendingIntent starts an activity. The started intent must name
    // this screen's class.
    notification.contentIntent.send();
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(activity.getClass().getName(), intent.getComponent().getClassName());
    controller.pause().stop();
    // The screen is reopened from the notification's own intent, and the player bar must show the
    // track already playing.
    controller = Robolectric.buildActivity(activity.getClass().asSubclass(Activity.class), intent).setup();
    activity = controller.get();
    settle(() -> text(R.id.track_title).contains(audio().getCurrentItem().title));
  }

  /**
   * 11. A row's context menu follows the player: Pause, Stop and Play from start while the row
   * plays, Play while it is paused or stopped, and each does what it says; a row whose file name
   * another screen left playing in the shared cache offers Play.
   */
  @Test
  public void contextMenuFollowsThePlayer() {
    open();
    int row = rowOf(rowWithUri("a.wav"));
    int other = rowOf(rowWithUri("b.wav"));
    // Marks the other row as playing in the shared cache without playing it through this screen.
    host.service(AudioCacheService.class).setState(itemUri(other), CacheItem.CacheState.PLAYING);
    reopen();
    // Even though the cache says playing, the row offers Play rather than Pause.
    settle(() -> offers(other, R.string.audio_context_menu_play));
    assertFalse(offers(other, R.string.audio_context_menu_pause));

    contextItem(row, R.string.audio_context_menu_play);
    settle(() -> audio().isPlaying() && offers(row, R.string.audio_context_menu_pause));
    assertTrue(offers(row, R.string.audio_context_menu_stop));
    assertFalse(offers(row, R.string.audio_context_menu_play));
    // Playback is first moved away from the start, so that Play from start has something to reset:
    // afterwards the position must be back near 0.
    seek(1500);
    contextItem(row, R.string.audio_context_menu_play_from_start);
    assertEquals(0, audio().getCurrentPosition(), 100);

    contextItem(row, R.string.audio_context_menu_pause);
    settle(() -> audio().isPaused() && offers(row, R.string.audio_context_menu_play));
    assertFalse(offers(row, R.string.audio_context_menu_pause));
    contextItem(row, R.string.audio_context_menu_stop);
    settle(() -> audio().isStopped() && offers(row, R.string.audio_context_menu_play));
    assertFalse(offers(row, R.string.audio_context_menu_pause));
  }

  // ---------------------------------------------------------------------------------------------
  // The branches the jobs rest on, and the screen base

  /** 12. A launch that names a track plays it once, and not again when the screen is recreated. */
  @Test
  public void launchTrackPlaysOnce() {
    open();
    int row = rowOf(rowWithUri("a.wav"));
    controller.pause().stop().destroy();
    // AutoPlayTrack holds the row index of the track to play on launch.
    controller = Robolectric.buildActivity(screenClass(), new Intent(app, screenClass()).putExtra("AutoPlayTrack", row)).setup();
    activity = controller.get();
    settle(() -> audio().isPlaying() && rowTitles().get(row).equals(audio().getCurrentItem().title));
    option(R.id.stop);
    settle(audio()::isStopped);
    // The recreated screen receives the same launch intent. The service must stay stopped, so the
    // track is not played a second time.
    controller.recreate();
    activity = controller.get();
    settle(() -> rows() == expectedTitles().size() && host.isIdle());
    assertTrue(audio().isStopped());
  }

  /** The player bar's elapsed and total times (m:ss), and Up to the main screen. */
  @Test
  public void playerBarTimesAndUpToTheMainScreen() {
    open();
    assertEquals("0:00", text(R.id.time_current));
    tap(rowOf(type("remote")));
    settle(audio()::isPlaying);
    // Half a second before the end, the elapsed time must format the same way as the service
    // position.
    seek(audio().getDuration() - 500);
    assertEquals(TimeFormatter.format(audio().getDuration() - 500), text(R.id.time_current));
    assertEquals(TimeFormatter.format(audio().getDuration()), text(R.id.time_total));

    // Up must start MainActivity and finish this screen.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  /** A service that holds an empty playlist is given the screen's own. */
  @Test
  public void serviceWithAnEmptyPlaylistGetsTheScreensOwn() {
    // The id is the screen's full class name, so the service treats this empty playlist as the
    // screen's own.
    Playlist empty = new Playlist();
    empty.id = app.getPackageName() + "." + screen;
    // The service is fetched from the host before any screen exists and given the empty playlist.
    // After open, its playlist must have one item per row.
    audio().setPlaylist(empty);
    open();
    assertEquals(rows(), audio().getPlaylist().size());
    tap(0);
    settle(audio()::isPlaying);
  }

  /** A track index out of range: no row plays, no context menu, the ringtone is refused. */
  @Test
  public void trackIndexOutOfRange() {
    open();
    ((PlaylistAdapter.ItemClickListener) activity).onItemClick(rows());
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    ((PlaylistAdapter.ContextMenuListener) activity).onCreateContextMenu(menu, rows());
    assertEquals(0, menu.size());
    // Permissions are granted first, so a refusal here can only come from the index check and not
    // from the permission steps.
    setWriteSettings(true);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The notification-sound entry of a real row, pointed past the last row
    row(0).createContextMenu(menu);
    int group = -1;
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(app.getString(R.string.audio_context_menu_notification_sound))) {
        group = menu.getItem(i).getGroupId();
      }
    }
    // A new entry in the notification-sound group, with an item id one past the last row. The
    // screen must refuse it with an error toast and play nothing.
    activity.onContextItemSelected(menu.add(group, rows(), 0, "past the last row"));
    settle(() -> app.getString(R.string.error_could_not_get_selected_item).equals(ShadowToast.getTextOfLatestToast()));
    assertNull(audio().getCurrentItem());
  }

  /**
   * A failed lookup of the stream's status still shows the info dialog, and the same stream is
   * not looked up again; a screen recreated while the dialog waits for a lookup it lost shows the
   * error toast.
   */
  @Test
  public void failedLookupStillShowsTheDialogAndLostOneShowsTheErrorToast() {
    open();
    int live = rowOf(type("live"));
    // With the server gone, the status lookup for the live stream fails. server is set to null so
    // that tearDown does not stop it again.
    server.stop();
    server = null;
    contextItem(live, R.string.audio_context_menu_track_info);
    AlertDialog info = infoDialog();
    assertEquals(rowTitles().get(live), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    // A failed lookup hides the status view but still shows the dialog with the track's title.
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    closeInfoDialog(info);

    // The second time the failed stream is not looked up: the answer comes at once. A screen
    // recreated before it is shown has lost the item, and Android prepares the restored progress
    // dialog (3, which the screens' track-info helpers remove) again; Robolectric keeps no managed
    // dialogs across recreate, so the test shows it as Android would.
    contextItem(live, R.string.audio_context_menu_track_info, false);
    controller.recreate();
    activity = controller.get();
    activity.showDialog(3);
    // The recreated screen has lost the item it was waiting for, so it shows the error toast
    // instead of the dialog.
    settle(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
  }

  /** The elapsed time blinks while the track is paused, and stays shown while it plays. */
  @Test
  public void elapsedTimeBlinksOnlyWhilePaused() {
    open();
    tap(rowOf(type("asset")));
    settle(audio()::isPlaying);
    click(R.id.pause);
    settle(audio()::isPaused);
    assertTrue(elapsedTimeHides());
    click(R.id.play);
    settle(audio()::isPlaying);
    assertFalse(elapsedTimeHides());
    // A stopped screen doesn't blink; paused again, it blinks once it is back.
    click(R.id.pause);
    settle(audio()::isPaused);
    // A stopped screen must not blink even though the track is paused. Back in the foreground, it
    // must blink again.
    controller.pause().stop();
    assertFalse(elapsedTimeHides());
    controller.restart().resume();
    settle(host::isIdle);
    assertTrue(elapsedTimeHides());
  }

  /**
   * A track without tags, and an asset that can't be opened, show the track's own title and
   * description, and no artist, album or year (none left from the track shown before).
   */
  @Test
  public void trackInfoWithoutTagsShowsOnlyTheTracksOwnText() {
    open();
    // Asset descriptors are named "asset", as in the track-info job, so the first lookup finds the
    // artist tag.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
    contextItem(rowOf(rowWithUri("a.wav")), R.string.audio_context_menu_track_info);
    assertEquals("Tone Maker", infoDialogText(R.id.artist_text));

    // No tags are given for the remote track, so its dialog must not keep the artist from the
    // previous dialog.
    contextItem(rowOf(type("remote")), R.string.audio_context_menu_track_info);
    assertOnlyOwnText(type("remote"));

    // Points the adapter's shown item for b.wav at a file that does not exist among the assets, so
    // its lookup cannot open it.
    AudioItem asset = (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(rowOf(rowWithUri("b.wav")));
    asset.uri = "missing.wav";
    contextItem(rowOf(asset.title), R.string.audio_context_menu_track_info);
    assertOnlyOwnText(asset.title);
  }

  // ---------------------------------------------------------------------------------------------
  // The system around the app

  private AudioService audio() {
    // The service instance is fetched from the host, so it is the same object the screen binds to.
    return host.service(AudioService.class);
  }

  /** Delivers started intents to their services and runs the main looper until done, at most 10 s. */
  private void settle(BooleanSupplier done) {
    // At most 1000 rounds of 10 ms sleep each, about 10 s plus the work. Each round delivers
    // started intents, records the actions of those whose target class starts with the screen's
    // class name (such as its playlist manager), idles the looper, and only then checks done.
    // settle(() -> true) runs exactly one round.
    for (int i = 0; i < 1000; i++) {
      for (Intent intent : host.deliver()) {
        if (intent.getComponent().getClassName().startsWith(app.getPackageName() + "." + screen)) {
          playlistActions.add(intent.getAction());
        }
      }
      ShadowLooper.idleMainLooper();
      if (done.getAsBoolean()) {
        return;
      }
      sleep(10);
    }
    throw new AssertionError("timed out");
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * A screen opens once its row count equals the expected titles and the host is idle.
   */
  private void open() {
    controller = Robolectric.buildActivity(screenClass()).setup();
    activity = controller.get();
    settle(() -> rows() == expectedTitles().size() && host.isIdle());
    // The tasks that the screen has started in the background (AsyncTask runs them one after
    // another) are done before the test acts, as they are before a person can.
    AtomicBoolean tasksDone = new AtomicBoolean();
    AsyncTask.SERIAL_EXECUTOR.execute(() -> tasksDone.set(true));
    settle(tasksDone::get);
  }

  /**
   * Waits for the old screen's work to finish and clears the recorded actions before opening, so
   * checks after a reopen see only the new screen's intents.
   */
  private void reopen() {
    controller.pause().stop().destroy();
    settle(host::isIdle);
    playlistActions.clear();
    open();
  }

  /**
   * The cast is unchecked: the manifest names only activities, so the class is assumed to be one.
   */
  @SuppressWarnings("unchecked")
  private Class<? extends Activity> screenClass() {
    try {
      return (Class<? extends Activity>) Class.forName(app.getPackageName() + "." + screen);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // The screen's data

  private int res(String kind, String name) {
    // getIdentifier returns 0 for a missing resource, so the assertion fails with the kind and
    // name of what is missing.
    int id = app.getResources().getIdentifier(name, kind, app.getPackageName());
    assertTrue(kind + " " + name, id != 0);
    return id;
  }

  /**
   * For example, Audio442494 and "titles" give the array Audio442494_track_titles. The four arrays
   * are parallel, one element per track.
   */
  private List<String> array(String which) {
    return Arrays.asList(app.getResources().getStringArray(res("array", screen + "_track_" + which)));
  }

  private boolean hasFeed() {
    return array("types").contains("podcast");
  }

  /** The rows the screen shows: each track, a feed in its place as its two episodes. */
  private List<String> expectedTitles() {
    // Each feed becomes the two episodes the media server's feed lists, in its place. Every other
    // track keeps its own title.
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < array("types").size(); i++) {
      if (array("types").get(i).equals("podcast")) {
        titles.add("Episode 1: Heroes");
        titles.add("Episode 2: Items");
      } else {
        titles.add(array("titles").get(i));
      }
    }
    return titles;
  }

  /** The title of the first track of this type. */
  private String type(String type) {
    // Looks up the type in the types array and returns the title at the same index.
    return array("titles").get(array("types").indexOf(type));
  }

  /**
   * Finds the file in the files array and returns the title at the same index.
   */
  private String rowWithUri(String file) {
    return array("titles").get(array("files").indexOf(file));
  }

  private String audioFolder() {
    // substring(5) drops "Audio". For example, Audio442494 gives
    // "Audio442494/playlist_867437_245788_442494".
    return screen + "/playlist_867437_245788_" + screen.substring(5);
  }

  private String playlistFile() {
    return screen + "_playlist.json";
  }

  /**
   * For example, LOAD gives <package>.Audio442494.PlaylistManager.action.LOAD.
   */
  private String action(String name) {
    return app.getPackageName() + "." + screen + ".PlaylistManager.action." + name;
  }

  // ---------------------------------------------------------------------------------------------
  // The screen's views

  private RecyclerView recycler() {
    // The view is measured and laid out at a fixed 480×2000 px on every call, so view holders
    // exist for all rows, including ones added since the last layout.
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 2000);
    return recycler;
  }

  private int rows() {
    RecyclerView.Adapter<?> adapter = recycler().getAdapter();
    // Before the screen sets its adapter there are 0 rows.
    return adapter == null ? 0 : adapter.getItemCount();
  }

  private View row(int position) {
    // Returns null for a row that has not been laid out, and the assertion then names the missing
    // position.
    RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(position);
    assertNotNull("row " + position, holder);
    return holder.itemView;
  }

  private List<String> rowTitles() {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < rows(); i++) {
      titles.add(((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
    }
    return titles;
  }

  private int rowOf(String title) {
    // The first row with that exact title.
    int row = rowTitles().indexOf(title);
    assertTrue(title, row != -1);
    return row;
  }

  private String itemUri(int row) {
    // Reads the adapter's item for the row, not the row's view, so the uri is the one the screen
    // will use.
    return ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(row)).uri;
  }

  private String itemUri(String title) {
    return itemUri(rowOf(title));
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private void tap(int row) {
    // performClick returns false when the row has no click listener, so the assertion checks that
    // the row can be tapped.
    assertTrue(row(row).performClick());
    settle(() -> true);
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    settle(() -> true);
  }

  private void seek(int milliseconds) {
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // setProgress alone reports fromUser as false. Calling the listener with true makes the screen
    // treat the change as a user seek.
    seekBar.setProgress(milliseconds);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, milliseconds, true);
    settle(() -> true);
  }

  private Menu optionsMenu() {
    // A new menu is created and then prepared, so the checked states reflect the current modes
    // rather than those from the previous call.
    Menu menu = new MenuBuilder(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    return menu;
  }

  private void option(int id) {
    MenuItem item = optionsMenu().findItem(id);
    assertNotNull(item);
    activity.onOptionsItemSelected(item);
    settle(() -> true);
  }

  private void contextItem(int row, int title) {
    contextItem(row, title, true);
  }

  /** Opens the row's context menu and picks the entry titled so; settles unless told not to. */
  private void contextItem(int row, int title, boolean settle) {
    MenuItem entry = menuEntry(row, title);
    if (entry == null) {
      throw new AssertionError("no " + app.getString(title) + " in the menu of row " + row);
    }
    // The entry's group and item id (the row position) tell the screen which action to take and
    // which track it applies to.
    activity.onContextItemSelected(entry);
    if (settle) {
      settle(() -> true);
    }
  }

  /** Whether the row's context menu has the entry titled so. */
  private boolean offers(int row, int title) {
    return menuEntry(row, title) != null;
  }

  /** The entry of the row's context menu titled so; null when there is none. */
  private MenuItem menuEntry(int row, int title) {
    // A new menu is built from the row on every call, so it reflects the player's current state.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(row).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private AlertDialog infoDialog() {
    settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** The text of a view of the info dialog, which is then closed. */
  private String infoDialogText(int id) {
    // Waits for the info dialog to be showing, reads one view, then closes the dialog so the next
    // lookup creates it again.
    AlertDialog info = infoDialog();
    String text = ((TextView) info.findViewById(id)).getText().toString();
    closeInfoDialog(info);
    return text;
  }

  /**
   * Android prepares a managed dialog on each showing, Robolectric only when it creates it: the
   * screens' info dialog is 2 (their track-info helpers show it), so it is removed once read.
   */
  private void closeInfoDialog(AlertDialog info) {
    info.dismiss();
    activity.removeDialog(2);
  }

  /** The info dialog shows the track's title and description, and no artist, album or year. */
  private void assertOnlyOwnText(String title) {
    AlertDialog info = infoDialog();
    assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals(array("descriptions").get(array("titles").indexOf(title)),
        ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text}) {
      assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }
    closeInfoDialog(info);
  }

  /** Whether the elapsed time is hidden at some tick within two seconds. */
  private boolean elapsedTimeHides() {
    // Four ticks of 500 ms cover two seconds. The time counts as hidden if it is INVISIBLE at any
    // of the four ticks.
    View time = activity.findViewById(R.id.time_current);
    boolean hidden = false;
    for (int i = 0; i < 4; i++) {
      ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
      hidden |= time.getVisibility() == View.INVISIBLE;
    }
    return hidden;
  }

  private void clickDialogButton(int which) {
    // Assumes the latest dialog is an AlertDialog with the button asked for.
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((AlertDialog) dialog).getButton(which).performClick();
    settle(() -> true);
  }

  private void setWriteSettings(boolean allowed) {
    android.app.AppOpsManager appOps = app.getSystemService(android.app.AppOpsManager.class);
    // MODE_ERRORED makes a write-settings check on this app's uid report that the permission is
    // denied.
    shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
        allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
  }

  private String sharedText() {
    // Takes the next started activity off Robolectric's queue, so each call reads only the most
    // recent share.
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    return intent.getStringExtra(Intent.EXTRA_TEXT);
  }
}
