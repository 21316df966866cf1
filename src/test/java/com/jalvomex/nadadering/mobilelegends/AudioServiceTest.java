/*
 * Tests AudioService's playback under Robolectric: play, pause, resume and stop, autoplay of a
 * handed-over playlist, next and previous, end of track under each repeat mode, loading a playlist
 * that is not in memory before playing it, playing a downloaded track from its file, and a missing
 * asset. setUp registers one local receiver that collects every state, position, text, track and
 * error broadcast into received, and reaches the service through the binder a START bind returns.
 * Tests drive the service with send, which starts it with an action and idles the main looper so
 * the broadcasts are in received before the assertions read them.
 */
package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Shared prefix; joined with "broadcast.", "extra." or "audio.action." to build the names the
   * service uses.
   */
  private static final String X = "com.jalvomex.nadadering.mobilelegends.";
  /* An id no screen has: the playlists that the screens' own tests load stay registered in AudioService */
  private static final String SCREEN = X + "Audio000000";
  /**
   * Action prefix for SCREEN's playlist manager, used both in the PLAY extras and in the load and
   * loaded names.
   */
  private static final String MANAGER_PREFIX = X + "Audio000000.PlaylistManager.";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled on the main looper and read, then cleared, by states(); count() reads without clearing.
   */
  private final List<Intent> received = new ArrayList<>();
  private ServiceController<AudioService> controller;
  private AudioService service;

  @Before
  public void setUp() {
    TestMedia.install();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(X + "broadcast." + action);
    }
    // The broadcasts carry CATEGORY_DEFAULT, so the filter must list it for them to match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    controller = Robolectric.buildService(AudioService.class).create();
    // The screens reach the service through the binder of the START binding.
    Intent start = new Intent(X + "audio.action.START", null, app, AudioService.class);
    // The binder keeps the service in serviceReference; tests then call it directly, as a screen
    // would.
    service = ((ServiceBinder<AudioService>) controller.get().onBind(start)).serviceReference.get();
  }

  /** An asset track, then two remote ones, of the first screen's playlist. */
  private static Playlist playlist(String asset) {
    Playlist playlist = new Playlist();
    playlist.id = SCREEN;
    // Only the values are supplied here; the tests check playback, not where the folder points.
    playlist.folder = "Audio442168/playlist_867437_245788_442168";
    // The asset name is a parameter so that a missing file can be put first.
    playlist.add(new AudioItem(asset, "Asset A", "", AudioItem.Type.ASSET));
    playlist.add(new AudioItem("http://127.0.0.1/files/one.wav", "Remote one", "", AudioItem.Type.REMOTE));
    playlist.add(new AudioItem("http://127.0.0.1/files/two.wav", "Remote two", "", AudioItem.Type.REMOTE));
    return playlist;
  }

  private void handOver(Playlist playlist) {
    // Autoplay is switched off only after the playlist is set; the first test checks that this
    // still starts nothing.
    service.setPlaylist(playlist);
    service.startIndex = 0;
    service.setAutoPlay(false);
  }

  private void send(String action, int trackIndex) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    // -1 leaves TRACK_INDEX out of the intent altogether.
    if (trackIndex != -1) {
      intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
    }
    // Every send uses start id 1 and then idles the main looper, so its broadcasts are in received
    // on return.
    controller.withIntent(intent).startCommand(0, 1);
    ShadowLooper.idleMainLooper();
  }

  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : received) {
      if ((X + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
        states.add(intent.getStringExtra(X + "extra.STATE"));
      }
    }
    // Clears all of received, not only the state broadcasts, so later counts start from zero.
    received.clear();
    return states;
  }

  private int count(String broadcast) {
    int count = 0;
    for (Intent intent : received) {
      count += (X + "broadcast." + broadcast).equals(intent.getAction()) ? 1 : 0;
    }
    return count;
  }

  @Test
  public void playsPausesResumesAndStops() {
    Playlist playlist = playlist("a.wav");
    handOver(playlist);
    ShadowLooper.idleMainLooper();
    assertTrue("binding and handing over never start playback", service.isStopped());

    // The first PLAY prepares and starts track 0, announced by one TRACK_CHANGED and then
    // Preparing and Playing.
    send(service.getPlayAction(), 0);
    assertEquals(1, count("TRACK_CHANGED"));
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertTrue(service.isPlaying());
    assertFalse(service.isStreaming());
    assertSame(playlist.getItem(0), service.getCurrentItem());
    assertEquals("Asset A", service.getNowPlayingText());
    assertEquals(TestMedia.DURATION_MS, service.getDuration());

    // The assertions expect one POSITION_CHANGED per second: after 2500 ms two have arrived, the
    // second carrying 2000.
    ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
    assertEquals(2, count("POSITION_CHANGED"));
    assertEquals(2000, received.get(1).getIntExtra(X + "extra.SEEK_POSITION", -1));

    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertNotNull(notification);
    // The notification's content intent opens the screen named by the playlist id, flagged as
    // coming from the notification, with AutoPlayTrack -1.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(SCREEN, open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
    assertEquals(-1, open.getIntExtra("AutoPlayTrack", 0));

    send(service.getPauseAction(), -1);
    assertEquals(Arrays.asList("Paused"), states());
    int position = service.getCurrentPosition();
    // Three seconds pass while paused and the position must not move.
    ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
    assertEquals(position, service.getCurrentPosition());

    // PLAY on the paused track resumes at the same spot, with no new Preparing.
    send(service.getPlayAction(), 0);
    assertEquals("the paused track resumes", Arrays.asList("Playing"), states());
    assertEquals(position, service.getCurrentPosition());

    send(service.getStopAction(), -1);
    assertEquals(Arrays.asList("Stopped"), states());
    assertFalse(service.isPrepared());
    assertNull(service.getCurrentItem());
    // Stopping also ends the service and drops its foreground notification.
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void autoPlayStartsAHandedOverPlaylistAtStartIndex() {
    Playlist playlist = playlist("a.wav");
    service.setAutoPlay(true);
    service.startIndex = 1;
    service.setPlaylist(playlist);
    ShadowLooper.idleMainLooper();
    assertTrue(service.isPlaying());
    assertTrue(service.isStreaming());
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void nextAndPreviousMoveThroughThePlaylist() {
    Playlist playlist = playlist("a.wav");
    handOver(playlist);
    send(service.getPlayAction(), 0);
    received.clear();

    send(service.getNextAction(), -1);
    assertEquals(1, count("TRACK_CHANGED"));
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertEquals(1, playlist.getCurrentIndex());
    assertSame(playlist.getItem(1), service.getCurrentItem());

    send(service.getPreviousAction(), -1);
    // From index 1, two steps back go to 0 and then wrap to 2.
    send(service.getPreviousAction(), -1);
    assertEquals("previous from the first track wraps to the last", 2, playlist.getCurrentIndex());
    assertSame(playlist.getItem(2), service.getCurrentItem());
    assertTrue(service.isPlaying());
  }

  @Test
  public void endOfTrackFollowsTheRepeatMode() {
    Playlist playlist = playlist("a.wav");
    handOver(playlist);

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // Playback starts on the last track, so each repeat mode is tested at the playlist's end.
    send(service.getPlayAction(), 2);
    states();
    // The extra 100 ms leaves slack for the track end to be handled; ONE_TRACK prepares the same
    // track again.
    ShadowLooper.idleMainLooper(TestMedia.DURATION_MS + 100, TimeUnit.MILLISECONDS);
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertEquals(2, playlist.getCurrentIndex());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // One more track length ends the repeated track; ALL_TRACKS now wraps from 2 to 0.
    ShadowLooper.idleMainLooper(TestMedia.DURATION_MS, TimeUnit.MILLISECONDS);
    assertEquals("the last track wraps to the first", 0, playlist.getCurrentIndex());
    assertSame(playlist.getItem(0), service.getCurrentItem());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // With OFF, track 0 ends and playback moves to 1; two more lengths finish 1 and 2, and then
    // playback stops with index -1.
    ShadowLooper.idleMainLooper(TestMedia.DURATION_MS, TimeUnit.MILLISECONDS);
    assertEquals(1, playlist.getCurrentIndex());
    ShadowLooper.idleMainLooper(2 * TestMedia.DURATION_MS, TimeUnit.MILLISECONDS);
    states();
    assertTrue("it stops after the last track", service.isStopped());
    assertEquals(-1, playlist.getCurrentIndex());
    assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
  }

  @Test
  public void playActionForAPlaylistNotInMemoryLoadsItFirst() throws Exception {
    // The load goes to SCREEN + "_PlaylistManager", the manager service for that screen's
    // playlists.
    Intent load = new Intent(MANAGER_PREFIX + "action.LOAD").setClassName(app, SCREEN + "_PlaylistManager");
    Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class)
        .putExtra(X + "extra.TRACK_INDEX", 1)
        .putExtra(X + "extra.PLAYER_TYPE", 0)
        .putExtra(X + "extra.PLAYLIST_ID", SCREEN)
        .putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", MANAGER_PREFIX)
        .putExtra(X + "extra.TITLE", "Remote one")
        .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
    // AudioCacheService fires this after a download, when the screen may be gone.
    PendingIntent.getService(app, 8, play, 0).send();
    // Sending the pending intent only queues the PLAY; the test delivers it to the controller
    // itself.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(play.getAction(), started.getAction());
    controller.withIntent(started).startCommand(0, 1);
    ShadowLooper.idleMainLooper();
    // With no playlist in memory, PLAY starts the load intent instead of playing, and the service
    // stays stopped with no playlist.
    assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    assertTrue(service.isStopped());
    assertNull(service.getPlaylist());

    // The playlist service, on its worker thread, then broadcasts that it has loaded.
    Playlist loaded = playlist("a.wav");
    // The playlist is handed over by this static call before the broadcast, which names it only by
    // SCREEN's id.
    AudioService.onPlaylistLoaded(loaded);
    Intent loadedBroadcast = new Intent(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED")
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(X + "PlaylistManager.extra.PLAYLIST_ID", SCREEN);
    LocalBroadcastManager.getInstance(app).sendBroadcast(loadedBroadcast);
    ShadowLooper.idleMainLooper();
    assertSame(loaded, service.getPlaylist());
    // The TRACK_INDEX of 1 from the earlier PLAY becomes the current track once the playlist
    // arrives.
    assertEquals(1, loaded.getCurrentIndex());
    assertTrue(service.isPlaying());

    // Once that playlist is expanded, its old copy is dropped: the next PLAY loads again.
    AudioService.onPlaylistExpanded(loaded);
    // The same PLAY intent, redelivered with start id 2, asks for a load again.
    controller.withIntent(started).startCommand(0, 2);
    assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
  }

  @Test
  public void aDownloadedTrackPlaysFromItsFile() {
    final CacheItem downloaded = new CacheItem();
    downloaded.cached = true;
    downloaded.fileName = app.getFilesDir() + "/cache/one.wav";
    AudioCacheService.putCache("audio_cache.dat", new AudioCacheMap(null) {
      @Override
      public CacheItem getItem(String uri) {
        return uri.endsWith("/one.wav") ? downloaded : CacheItem.empty();
      }
    });
    try {
      handOver(playlist("a.wav"));
      // Track 1 is one.wav, so it plays from its file rather than streaming; next moves to
      // two.wav, which streams.
      send(service.getPlayAction(), 1);
      assertTrue(service.isPlaying());
      assertFalse(service.isStreaming());
      send(service.getNextAction(), -1);
      assertTrue("a track not downloaded streams", service.isStreaming());
    } finally {
      AudioCacheService.putCache("audio_cache.dat", null);
    }
  }

  @Test
  public void aTrackWhoseFileIsMissingSendsAnError() {
    handOver(playlist("missing.wav"));
    send(service.getPlayAction(), 0);
    // The last broadcast must be the error, with the message built from the track's title.
    Intent error = received.get(received.size() - 1);
    assertEquals(X + "broadcast.ERROR", error.getAction());
    assertEquals("Could not play Asset A", error.getStringExtra(X + "extra.ERROR_MESSAGE"));
    // Only Stopped is broadcast, with no Preparing or Playing before it.
    assertEquals(Arrays.asList("Stopped"), states());
    assertTrue(service.isStopped());
  }
}
