/*
 * Unit tests for Playlist and its two builders. PlaylistExpander turns parallel track arrays into
 * a playlist, fetching podcast feeds over HTTP. PlaylistLoader saves a playlist to a JSON file in
 * the app's files directory and reads it back. The tests cover how next and previous move under
 * each repeat mode, shuffle, null handling in the comparisons, a save/load round trip, load
 * failures, and feed expansion, including expansion that fails or is cancelled. Feeds are served
 * by the app's MediaServer or by a JDK HttpServer, each bound to port 0 so the system picks a free
 * port.
 */
package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jalvomex.nadadering.mobilelegends.server.MediaServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  /**
   * Builds a playlist of size asset tracks named t0.wav, t1.wav and so on. Title and description
   * share one array, so each description equals its title.
   */
  private static Playlist playlist(int size) {
    String[] files = new String[size];
    String[] texts = new String[size];
    String[] types = new String[size];
    for (int i = 0; i < size; i++) {
      files[i] = "t" + i + ".wav";
      texts[i] = "Track " + i;
      types[i] = "asset";
    }
    // Every playlist built here has the same id and name, so two of them compare as the same
    // playlist.
    return new Playlist.PlaylistExpander("Screen", "Screen/playlist").addTracks(files, texts, texts, types).build();
  }

  @Test
  public void advancesByRepeatMode() {
    // With three tracks, index 2 is the last track. Under the default repeat mode, the end of the
    // last track stops playback: next returns false and the index becomes -1.
    Playlist p = playlist(3);
    p.setCurrentIndex(2);
    assertFalse(p.next(Playlist.AdvanceReason.END_OF_TRACK));
    assertEquals(-1, p.getCurrentIndex());
    p.setCurrentIndex(2);
    // A manual next from the last track wraps around to index 0 and returns true.
    assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK replays the current track when it ends, so the index stays at 0. A manual next
    // still moves on, to 1.
    assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
    assertEquals(0, p.getCurrentIndex());
    p.next(Playlist.AdvanceReason.MANUAL);
    assertEquals(1, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.setCurrentIndex(2);
    // ALL_TRACKS wraps at the end of the last track (2 to 0), and previous from 0 wraps back to 2.
    assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
    assertEquals(0, p.getCurrentIndex());
    p.previous();
    assertEquals(2, p.getCurrentIndex());
  }

  @Test
  public void shuffleKeepsEveryItem() {
    // Twenty tracks make it unlikely that shuffle leaves the order unchanged.
    Playlist p = playlist(20);
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.shuffle();
    Set<Integer> played = new HashSet<>();
    // Twenty manual steps must visit 20 distinct indices, so the shuffled order is a permutation
    // of the tracks with no repeats or gaps.
    for (int i = 0; i < p.size(); i++) {
      p.next(Playlist.AdvanceReason.MANUAL);
      played.add(p.getCurrentIndex());
    }
    assertEquals(20, played.size());
    assertEquals(20, p.size());
    // getUri(i) still returns t<i>.wav, so shuffling changes only the play order, not the
    // positions by which items are read.
    for (int i = 0; i < p.size(); i++) {
      assertEquals("t" + i + ".wav", p.getUri(i));
    }
  }

  @Test
  public void comparisonsWithNull() {
    Playlist p = playlist(2);
    // Built from the same arrays, so it has the same id and order but is a different object.
    Playlist sameId = playlist(2);
    assertFalse(p.isSameAs(null));
    assertFalse(p.matches(null));
    assertFalse(p.hasSameOrder(null));
    assertTrue(p.isSameAs(sameId));
    // isSameAs and hasSameOrder accept an equal copy, but matches does not. Each of the three
    // returns false for null rather than throwing.
    assertFalse(p.matches(sameId));
    assertTrue(p.hasSameOrder(sameId));

    AudioItem item = p.getItem(0);
    assertFalse(AudioItem.areSame(item, null));
    assertFalse(AudioItem.areSame(null, item));
    assertFalse(item.isSameAs(AudioItem.empty()));
    // An empty item is never the same as anything, not even another empty item. Items at the same
    // position of equal playlists are the same.
    assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    assertTrue(AudioItem.areSame(item, sameId.getItem(0)));
  }

  @Test
  public void savedPlaylistLoadsTheSame() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    // The expander's public fields set the playlist metadata before addTracks and build are
    // called. A null category is kept as null.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Screen", "Screen/playlist");
    expander.description = "About";
    expander.author = "Someone";
    expander.category = null;
    expander.version = "2";
    // The second track has a null description, and it is a live track with a full URL.
    Playlist saved = expander.addTracks(new String[] {"a.wav", "http://host/live"}, new String[] {"A", "Live"},
        new String[] {"First", null}, new String[] {"asset", "live"}).build();
    // Album, artist and year are set on the built item itself, after build, and must survive the
    // save.
    saved.getItem(0).album = "Album";
    saved.getItem(0).artist = "Artist";
    saved.getItem(0).year = "2024";
    Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
    saver.save(context, "Screen_playlist.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.open(context, "Screen_playlist.json");
    // Reading is split in two: open parses the file, and build creates the playlist from what was
    // read.
    Playlist loaded = loader.build(context);
    assertFalse(loader.hasFailed());
    // The timestamp written by save is read back unchanged.
    assertEquals(saver.timestamp, loader.timestamp);
    assertEquals("Screen", loaded.id);
    assertEquals("Screen/playlist", loaded.name);
    assertEquals("Screen/playlist", loaded.folder);
    // The four fields are joined with "|". A null value prints as "null", so the null category
    // must load back in a form that prints the same way.
    assertEquals("About|Someone|null|2", loaded.description + "|" + loaded.author + "|" + loaded.category + "|" + loaded.version);
    assertEquals(2, loaded.size());
    for (int i = 0; i < 2; i++) {
      AudioItem a = saved.getItem(i);
      AudioItem b = loaded.getItem(i);
      // Each item's fields are concatenated in a fixed order, so any field lost or changed in the
      // round trip makes the strings differ.
      assertEquals(a.uri + a.title + a.description + a.album + a.artist + a.year + a.type,
          b.uri + b.title + b.description + b.album + b.artist + b.year + b.type);
    }
  }

  @Test
  public void loadErrors() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
    try {
      // A file that does not exist makes open throw FileNotFoundException and marks the loader as
      // failed.
      missing.open(context, "none.json");
      fail();
    } catch (FileNotFoundException expected) {
      assertTrue(missing.hasFailed());
    }
    try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
      // Writes text that cannot be parsed as JSON.
      out.write("{not json".getBytes("UTF-8"));
    }
    Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
    try {
      bad.open(context, "bad.json");
      fail();
    } catch (FileNotFoundException e) {
      fail();
    } catch (IOException expected) {
      assertTrue(bad.hasFailed());
    }
  }

  @Test
  public void expandsFeedIntoEpisodes() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    // Port 0 lets the system pick a free port, which is read back with getPort for the feed URL.
    MediaServer server = new MediaServer(0).start();
    try {
      // The screen hands the playlist service an empty playlist with its id and name.
      Playlist.PlaylistExpander screenSide = new Playlist.PlaylistExpander(context);
      screenSide.path = "Screen/playlist";
      screenSide.ownerClassName = "Screen";
      // With no tracks added, build gives an empty playlist. Its id comes from ownerClassName
      // ("Screen") and its name from path.
      Playlist old = screenSide.build();

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(old.id, old.name);
      expander.version = "3";
      // The feed track sits between an asset track and a live track whose uri "/live" is relative
      // to the media server.
      Playlist p = expander.addTracks(
          new String[] {"a.wav", "http://127.0.0.1:" + server.getPort() + "/podcast/feed.xml", "/live"},
          new String[] {"A", "Feed", "Live"}, new String[] {"a", "feed", "live"},
          new String[] {"asset", "podcast", "live"}).build();
      assertNotNull(p);
      assertEquals("Screen", p.id);
      assertEquals("Screen/playlist", p.folder);
      assertEquals("3", p.version);
      // 4 = 1 asset + 2 episodes in place of the feed + 1 live track, so the second episode is at
      // index 2.
      assertEquals(4, p.size());
      AudioItem episode = p.getItem(2);
      assertEquals("Episode 2: Items", episode.title);
      assertEquals("What to build and when", episode.description);
      assertEquals("http://127.0.0.1:" + server.getPort() + "/podcast/episode2.wav", episode.uri);
      // Episodes are remote files, so they can be cached.
      assertTrue(episode.isCacheable());
      // The relative live uri is expected to be prefixed with the R.string.media_server setting.
      assertEquals(context.getString(R.string.media_server) + "/live", p.getItem(3).uri);
      assertTrue(p.getItem(3).type.isLive());
    } finally {
      server.stop();
    }
  }

  @Test
  public void failedOrCancelledExpansionGivesNoPlaylist() throws IOException {
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Screen", "Screen/playlist");
    // Records whether the expander reported itself running at the moment the feed request arrived.
    final boolean[] runningWhenCancelled = {false};
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler runs on the HTTP server's thread while addTracks waits for the response. The
    // expander is therefore cancelled in the middle of its fetch, yet still receives a valid
    // one-item feed.
    server.createContext("/feed.xml", exchange -> {
      runningWhenCancelled[0] = expander.isRunning();
      expander.cancel();
      byte[] body = "<rss><channel><item><title>T</title><enclosure url=\"http://h/e.wav\"/></item></channel></rss>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    MediaServer mediaServer = new MediaServer(0).start();
    try {
      // Before addTracks the expander is pending.
      assertTrue(expander.isPending());
      String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
      // Returns only after the fetch completes. By then the expander has been cancelled, is no
      // longer running, and builds null even though the feed was valid.
      expander.addTracks(new String[] {feed}, new String[] {"F"}, new String[] {"f"}, new String[] {"podcast"});
      assertTrue(runningWhenCancelled[0]);
      assertTrue(expander.isCancelled());
      assertFalse(expander.isRunning());
      assertNull(expander.build());

      // A feed path the test expects the media server not to provide, so expansion fails and build
      // gives null.
      String missing = "http://127.0.0.1:" + mediaServer.getPort() + "/podcast/none.xml";
      assertNull(new Playlist.PlaylistExpander("Screen", "Screen/playlist")
          .addTracks(new String[] {missing}, new String[] {"F"}, new String[] {"f"}, new String[] {"podcast"}).build());
    } finally {
      server.stop(0);
      mediaServer.stop();
    }
  }
}
