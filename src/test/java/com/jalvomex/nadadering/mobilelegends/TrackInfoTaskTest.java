/*
 * Runs MetadataFetchTask, AssetInfoTask and StreamInfoTask against a local MediaServer and
 * Robolectric's shadows, and records every listener callback in one ordered list so each test can
 * compare the exact sequence of results and error codes. Each test instance starts its own server
 * in the constructor and stops it after the test. Tasks are started through the TrackInfoTask base
 * type and then polled until finished while the main looper is idled, because AsyncTask delivers
 * results on the main thread.
 */
package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.jalvomex.nadadering.mobilelegends.server.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
  private final MediaServer server;
  private final String base;
  /** What the listener was handed, in order. */
  private final List<Object> calls = new ArrayList<>();
  private final Listener listener = new Listener();

  /**
   * Port 0 lets the system pick a free port, and base is built from the port actually bound, so no
   * test depends on one fixed port being free.
   */
  public TrackInfoTaskTest() throws Exception {
    server = new MediaServer(0).start();
    base = "http://127.0.0.1:" + server.getPort();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void statusPageIsReadIntoItsNumbersAndSongTitle() throws Exception {
    // Both forms of the stream address, with and without a trailing slash, must yield exactly one
    // result with the same values.
    for (String url : new String[] {base + "/live", base + "/live/"}) {
      calls.clear();
      run(new MetadataFetchTask(listener), url);
      assertEquals(1, calls.size());
      TrackMetadata metadata = (TrackMetadata) calls.get(0);
      // Expects 0 for current, peak and unique listeners, since nothing in this test opens /live,
      // and status 1 because a new MediaServer starts online.
      assertEquals(Arrays.asList(0, 1, 0, MediaServer.MAX_LISTENERS, 0, MediaServer.BITRATE),
          Arrays.asList(metadata.currentListeners, metadata.status, metadata.peakListeners,
              metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate));
      assertEquals(MediaServer.SONG_TITLE, metadata.getSongTitle());
    }
  }

  @Test
  public void statusPageFieldsAreInTheirOrderAndTheTitleKeepsItsCommas() {
    TrackMetadata metadata =
        TrackMetadata.parseDefaultStream("<html><body>3,1,5,100,4,64,Song, with commas</body></html>");
    assertEquals(Arrays.asList(3, 1, 5, 100, 4, 64), Arrays.asList(metadata.currentListeners,
        metadata.status, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners,
        metadata.bitrate));
    assertEquals("Song, with commas", metadata.getSongTitle());
    // The server's 404 body has no numeric fields, and the parser returns null for it rather than
    // a partial result.
    assertNull(TrackMetadata.parseDefaultStream("<html><body>Not found</body></html>"));
  }

  @Test
  public void badPageAndRefusedConnectionAreReportedWithTheirCodeThenAnEmptyResult() throws Exception {
    String notAStream = base + "/files/a.wav";
    run(new MetadataFetchTask(listener), notAStream);
    // A WAV file is not a status page, so the task reports the URL with code -1 and then still
    // hands the listener an empty TrackMetadata.
    assertEquals(Arrays.asList(notAStream, -1, TrackMetadata.empty()), calls);

    calls.clear();
    // Binding port 0 and then closing the socket leaves a port with nothing listening, so
    // connecting to it is refused, and that case must report -3.
    ServerSocket socket = new ServerSocket(0);
    String refused = "http://127.0.0.1:" + socket.getLocalPort() + "/live";
    socket.close();
    run(new MetadataFetchTask(listener), refused);
    assertEquals(Arrays.asList(refused, -3, TrackMetadata.empty()), calls);
  }

  @Test
  public void tagsAreReadFromAnAssetAndAFileWithoutTagsGivesNull() throws Exception {
    AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
        .openFd("Audio442168/playlist_867437_245788_442168/a.wav");
    // The shadow retriever returns the registered tags only if the task opens the asset with this
    // same descriptor, offset and length.
    DataSource source =
        DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    run(new AssetInfoTask(listener), new AssetFileDescriptor[] {fd});
    TrackInfo info = (TrackInfo) calls.get(0);
    assertEquals(Arrays.asList("Tone", "Tones", "2024"), Arrays.asList(info.artist, info.album, info.year));

    calls.clear();
    // No tags are registered for this remote file, so the lookup hands the callback a single null
    // rather than an empty TrackInfo.
    run(new StreamInfoTask(listener), new String[] {base + "/files/plain.wav"});
    assertEquals(Arrays.asList((Object) null), calls);
  }

  @Test
  public void cancelledLookupHandsBackNothing() throws Exception {
    TrackInfoTask task = new MetadataFetchTask(listener);
    task.execute(base + "/live");
    // Cancelling right after execute may or may not stop the background work before it starts;
    // either way no callback may arrive, because a cancelled AsyncTask runs onCancelled instead of
    // onPostExecute.
    task.cancel(true);
    finish(task);
    assertTrue(task.isCancelled());
    assertEquals(0, calls.size());
  }

  /** Executes the task the way the screens do, through the base type, and waits for its result. */
  private static void run(TrackInfoTask task, Object... params) throws InterruptedException {
    task.execute(params);
    finish(task);
  }

  private static void finish(TrackInfoTask task) throws InterruptedException {
    // Polls for at most 500 rounds of 10 ms, about five seconds, and idles the main looper each
    // time so that results posted from the background thread are delivered; the assert below fails
    // the test if the task never finishes.
    for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
  }

  /**
   * One object serves both callback interfaces, so every task writes into the same calls list;
   * onError adds two entries, the URL and then the code.
   */
  private class Listener implements MetadataFetchTask.DownloadListener, TrackInfoCallback {
    @Override
    public void onResult(TrackMetadata metadata) {
      calls.add(metadata);
    }

    @Override
    public void onError(String url, int code) {
      calls.add(url);
      calls.add(code);
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
      calls.add(trackInfo);
    }
  }
}
