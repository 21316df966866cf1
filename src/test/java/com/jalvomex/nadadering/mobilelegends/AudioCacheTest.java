/*
 * Drives AudioCacheService under Robolectric the way a screen would, then runs by hand each helper
 * service it starts (downloader, saver, loader, updater) and checks the items, files on disk and
 * local broadcasts that result. The shadow application's queue of started services is the shared
 * channel: runNext, nextStarted and start take intents from it in order, so each test must consume
 * them in the order the service issues them. setUp gives every test a fresh service on
 * audio_cache.dat, an empty registry entry for it and a local HTTP server, and tearDown clears the
 * registry names used here. Broadcasts reach the lists built by receive only when the main looper
 * is idled.
 */
package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvomex.nadadering.mobilelegends.server.MediaServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The offline cache, driven as a screen drives it: AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix for extra keys; the intents and receive append the key name, as in EXTRA + "FROM_URI".
   */
  private static final String EXTRA = "com.jalvomex.nadadering.mobilelegends.extra.";
  /**
   * Prefix for service actions; ACTION + "START" is the self-start that nextStarted skips.
   */
  private static final String ACTION = "com.jalvomex.nadadering.mobilelegends.AudioCache.action.";

  private Application app;
  private ShadowApplication shadowApp;
  private MediaServer server;
  /**
   * Reassigned in mapIsSavedAndLoadedBackTheSame, so tearDown destroys whichever service was built
   * last.
   */
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowApp = shadowOf(app);
    // Port 0 lets the system choose a free port, which is why every URL is built from getPort().
    server = new MediaServer(0).start();
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    // A map that an earlier test class left in the process-wide registry would stop the load.
    AudioCacheService.putCache("audio_cache.dat", null);
    // useCache queues a loader; it must be drained here, or the first nextStarted in a test would
    // return it instead of the service the test expects.
    service.useCache("audio_cache.dat");
    runNext(); // the loader: no file yet
  }

  @After
  public void tearDown() {
    controller.destroy(); // its receivers off the process-wide LocalBroadcastManager
    server.stop();
    // Clears every cache name any test registers, since the registry is static and would carry a
    // map into the next test.
    for (String name : new String[] { "audio_cache.dat", "other_cache.dat", "Audio442168_cache.dat" })
      AudioCacheService.putCache(name, null);
  }

  @Test
  public void downloadEndsDownloadedWithItsFileAndTheMapSaved() throws Exception {
    String url = "http://127.0.0.1:" + server.getPort() + "/files/song.wav";
    // Autoplay must start this intent, which the test sees as a started service with action
    // test.PLAY.
    PendingIntent play = PendingIntent.getService(app, 1,
        new Intent("test.PLAY").setClassName(app, AudioService.class.getName()), PendingIntent.FLAG_IMMUTABLE);
    // startCommand(0, 2) passes flags 0 and start id 2.
    controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
        .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, 2);
    // The service starts itself, so that the download outlives the screens that bind it.
    assertEquals(ACTION + "START", shadowApp.getNextStartedService().getAction());
    runNext(); // FileDownloader

    CacheItem item = service.getItem(url);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.cached);
    assertTrue(item.fileName.endsWith(".wav"));
    // The cached file must hold exactly the bytes of MediaServer.tone(523, 2).
    assertArrayEquals(MediaServer.tone(523, 2), Files.readAllBytes(new File(item.fileName).toPath()));
    assertEquals("test.PLAY", shadowApp.getNextStartedService().getAction()); // autoplay

    runNext(); // AudioCacheSaver
    AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat"));
    assertTrue(saved.isCached(url));
    assertEquals(item.fileName, saved.getPath(url));

    // Asked again, it is already in the cache: nothing is fetched and the download notification goes.
    List<String> already = receive("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH");
    // download returns true here although nothing is fetched; the answer comes as the
    // ALREADY_IN_CACHE broadcast.
    assertTrue(service.download(url, false, true, play));
    // Idling the main looper is what delivers the local broadcast to the receiver registered
    // above.
    ShadowLooper.idleMainLooper();
    assertEquals(item.fileName, already.get(0));
    assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void htmlAnswerAndMissingFileAreRefused() throws Exception {
    // Registered before both downloads so each error broadcast is collected, in the loop's order:
    // the page first, then the missing file.
    List<String> errors = receive("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.ERROR", "ERROR_MESSAGE");
    String page = "http://127.0.0.1:" + server.getPort() + "/live/7.html"; // 200 text/html
    String missing = "http://127.0.0.1:" + server.getPort() + "/nothing.wav"; // 404
    for (String url : new String[] { page, missing }) {
      assertTrue(service.download(url, false, false, null));
      runNext(); // FileDownloader
      assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
      assertFalse(service.isCached(url));
      // getPath still yields a path for a failed download, and no file may be left there.
      assertFalse(new File(service.getPath(url)).exists());
      runNext(); // AudioCacheSaver
    }
    assertEquals(2, errors.size());
    // The message doubles as the assertion text, so a failure shows what the service reported.
    assertTrue(errors.get(0), errors.get(0).contains("text/html"));
    assertTrue(errors.get(1), errors.get(1).contains("404"));
  }

  @Test
  public void runningDownloadIsCancelled() throws Exception {
    // Holds back the second half of the body until the cancel has been delivered.
    CountDownLatch release = new CountDownLatch(1);
    HttpServer stalled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    stalled.createContext("/", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      // Declares 16384 bytes but sends 8192 and then blocks, so the download stays in DOWNLOADING
      // mid-body.
      exchange.sendResponseHeaders(200, 2 * 8192);
      OutputStream out = exchange.getResponseBody();
      out.write(new byte[8192]);
      out.flush();
      try {
        // The 10-second limit ends the handler even if the test fails before releasing.
        release.await(10, TimeUnit.SECONDS);
        out.write(new byte[8192]);
      } catch (Exception e) {
        // the client went away
      }
      exchange.close();
    });
    stalled.start();
    String url = "http://127.0.0.1:" + stalled.getAddress().getPort() + "/files/long.wav";
    try {
      service.download(url, false, false, null);
      // Started but not finished, so the download runs while the test polls its state.
      ServiceController<? extends Service> downloader = start(nextStarted());
      await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
      // Read before the cancel so the partial file can be checked afterwards.
      String path = service.getPath(url);

      service.cancelDownload(url);
      // The cancel arrives as a new start intent; it is delivered to the running downloader so it
      // reaches the download in progress.
      downloader.withIntent(shadowApp.getNextStartedService()).startCommand(0, 2);
      release.countDown(); // the rest of the file comes, and is not written
      finish(downloader);

      assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
      assertFalse(new File(path).exists());
    } finally {
      // Counting down a latch already at zero does nothing; this only frees the handler when an
      // assertion failed first.
      release.countDown();
      stalled.stop(0);
    }
  }

  @Test
  public void downloadedFileIsDeleted() throws Exception {
    String url = "http://127.0.0.1:" + server.getPort() + "/files/kept.wav";
    // Builds a downloaded entry by hand at the path the map would choose, without going through
    // the network.
    File file = new File(service.cacheMap.newPath(url));
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), MediaServer.tone(440, 1));
    service.cacheMap.setPath(url, file.getPath());
    service.setCached(url, true);
    List<String> deleted = receive("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.DELETED", "TO_PATH");

    controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
    // Deletion ends asynchronously; the DELETED broadcast is the signal that it is done.
    await(() -> !deleted.isEmpty());

    assertEquals(file.getPath(), deleted.get(0));
    assertFalse(file.exists());
    assertFalse(service.isCached(url));
    assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
  }

  @Test
  public void mapIsSavedAndLoadedBackTheSame() throws Exception {
    // Entries in different degrees of completeness: a has every field, b only a state, c only an
    // int value.
    service.setState("http://host/a.wav", CacheItem.CacheState.DOWNLOADED);
    service.setCached("http://host/a.wav", true);
    service.cacheMap.setPath("http://host/a.wav", "/data/a.wav");
    service.setIntValue("http://host/a.wav", 42);
    service.setState("http://host/b.wav", CacheItem.CacheState.QUEUED);
    service.setIntValue("http://host/c.wav", 7);
    controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat")).startCommand(0, 2);
    runNext(); // AudioCacheSaver
    File file = app.getFileStreamPath("audio_cache.dat");
    // Kept to compare with a second save made by the reloaded service.
    byte[] saved = Files.readAllBytes(file.toPath());
    String[] urls = { "http://host/a.wav", "http://host/b.wav", "http://host/c.wav" };
    List<CacheItem> items = new ArrayList<>();
    for (String url : urls)
      items.add(service.getItem(url));

    // As after a restart: a new service with an empty registry loads the file.
    controller.destroy();
    // Leftover intents from the first service would otherwise be taken by runNext instead of the
    // new loader.
    shadowApp.clearStartedServices();
    // With no map registered, the new service must build its map from the file.
    AudioCacheService.putCache("audio_cache.dat", null);
    controller = Robolectric.buildService(AudioCacheService.class).create();
    AudioCacheService loaded = controller.get();
    loaded.useCache("audio_cache.dat");
    runNext(); // AudioCacheLoader

    for (int i = 0; i < urls.length; i++) {
      CacheItem item = loaded.getItem(urls[i]);
      assertEquals(items.get(i).state, item.state);
      assertEquals(items.get(i).cached, item.cached);
      assertEquals(items.get(i).fileName, item.fileName);
    }
    // Deleting first makes the next save write a new file; equal bytes show that the int values,
    // not compared through getItem, survived the round trip.
    file.delete();
    controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat")).startCommand(0, 2);
    runNext();
    assertArrayEquals(saved, Files.readAllBytes(file.toPath())); // the int values too
  }

  @Test
  public void screenCacheIsMergedThenDeletedAndNotLoadedAgain() throws Exception {
    // A standalone map written to the screen's own file, as a screen would leave it.
    AudioCacheMap screenMap = new AudioCacheMap(null);
    screenMap.setState("http://host/d.wav", CacheItem.CacheState.DOWNLOADED);
    screenMap.setCached("http://host/d.wav", true);
    File file = app.getFileStreamPath("Audio442168_cache.dat");
    screenMap.write(file);
    // Set in the service's map before merging, to show the merge keeps entries the file lacks.
    service.setState("http://host/e.wav", CacheItem.CacheState.QUEUED);

    service.mergeCache("Audio442168_cache.dat");
    runNext(); // AudioCacheLoader
    // The screen file is removed after the loader returns, so the test polls for it.
    await(() -> !file.exists());

    assertTrue(service.isCached("http://host/d.wav"));
    assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://host/e.wav").state);
    // The merged entry is visible through the registry, so the service works on the registered
    // map.
    assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached("http://host/d.wav"));
    service.mergeCache("Audio442168_cache.dat");
    // The second merge must start no service at all.
    assertNull(shadowApp.getNextStartedService());
  }

  @Test
  public void downloadFinishedUnderAnotherCacheIsRecordedInItsFile() throws Exception {
    String url = "http://127.0.0.1:" + server.getPort() + "/files/away.wav";
    String missing = "http://127.0.0.1:" + server.getPort() + "/nothing.wav"; // 404
    service.download(url, false, false, null);
    // The intents are taken but not run, so both downloads finish only after the cache switch.
    Intent download = nextStarted();
    service.download(missing, false, false, null);
    Intent failing = nextStarted();
    // Switching caches queues a saver for the old file, then a loader for the new one.
    service.useCache("other_cache.dat");
    runNext(); // AudioCacheSaver of audio_cache.dat
    runNext(); // AudioCacheLoader of other_cache.dat
    AudioCacheService.putCache("audio_cache.dat", null); // as if that map were gone

    ServiceController<? extends Service> downloader = start(download);
    finish(downloader);
    // The finished download under the old cache is written by an updater run.
    runNext(); // AudioCacheUpdater

    AudioCacheMap away = AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat"));
    assertTrue(away.isCached(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, away.getState(url));
    assertTrue(new File(away.getPath(url)).exists());
    // The current map, other_cache.dat, gets no entry for it.
    assertFalse(service.contains(url));

    // The one that failed there is no longer in flight: the notification goes, and it can be asked again.
    finish(start(failing));
    assertFalse(service.isPending(missing));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  private List<String> receive(String action, String extra) {
    List<String> values = new ArrayList<>();
    IntentFilter filter = new IntentFilter(action);
    // With DEFAULT among the filter's categories, intents carrying that category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Values arrive only when the main looper is idled, as finish and await do.
        values.add(intent.getStringExtra(EXTRA + extra));
      }
    }, filter);
    return values;
  }

  /** Runs the next service AudioCacheService started, to its end. */
  private void runNext() throws Exception {
    Intent intent = nextStarted();
    ServiceController<? extends Service> started = start(intent);
    finish(started);
    // Destroyed so each helper ends its lifecycle before the next is run.
    started.destroy();
  }

  /** The next service started, past AudioCacheService's start of itself. */
  private Intent nextStarted() {
    Intent intent = shadowApp.getNextStartedService();
    // Skips at most one START, the service starting itself before a helper.
    return intent != null && (ACTION + "START").equals(intent.getAction()) ? shadowApp.getNextStartedService() : intent;
  }

  private ServiceController<? extends Service> start(Intent intent) throws Exception {
    // The intent must name a component; its class is loaded to build that exact service.
    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    // startCommand(0, 1) passes flags 0 and start id 1.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  /** Waits until the IntentService has handled what it was given, then delivers its broadcasts. */
  private static void finish(ServiceController<? extends Service> started) {
    // Reads IntentService's private looper field, so only IntentService subclasses can be finished
    // this way.
    Looper looper = ReflectionHelpers.getField(started.get(), "mServiceLooper");
    // Runs the worker looper until its queue is empty, which covers the handling of every intent
    // given so far.
    shadowOf(looper).idle();
    ShadowLooper.idleMainLooper();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 1000 tries of 10 ms, about 10 seconds, idling the main looper each time so broadcasts
    // land.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    // Fails the test if the condition never became true.
    assertTrue(condition.getAsBoolean());
  }
}
