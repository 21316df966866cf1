/*
 * Keeps an ordered list of tracks, a play order over their indexes and a current index, and moves
 * that index with next and previous under the repeat and shuffle modes. PlaylistExpander builds a
 * playlist from a screen's four parallel resource arrays, or on a worker thread by fetching each
 * podcast RSS feed and adding its episodes. Its volatile flags let the main thread read progress
 * or cancel. PlaylistLoader writes a playlist to an app-private JSON file and reads it back,
 * moving a shared state only by compare-and-set so that a cancel stays. The static mediaServer,
 * taken from the first Context any of them sees, prefixes server-relative track paths.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes and the player state
 * it was last seen in. One object is shared by a screen, AudioService and the screen's playlist
 * service.
 */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum PlaylistSource { AUTOMATIC }

  /** Why the playlist moves on: the listener asked, or the track ended. */
  public enum AdvanceReason { MANUAL, END_OF_TRACK }

  /** The class name of the screen that shows this playlist */
  public String id;
  /** The playlist's name: the folder its asset tracks are in */
  public String name;
  /** Asset tracks are at assets/<folder>/<uri>; null or "" means the uri alone */
  public String folder;
  /* Metadata that the playlist services carry over when they expand a playlist */
  public String description;
  public String author;
  public String category;
  public String version;

  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  /** The player's state when this playlist was last handed over; never null */
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  /**
   * Appended to through add, which keeps playOrder in step with it; PlaylistLoader.save reads it
   * directly, in list order.
   */
  final List<AudioItem> items = new ArrayList<>();
  /** Item indexes in play order; the identity order unless shuffled */
  List<Integer> playOrder = new ArrayList<>();
  /**
   * Either -1 for no current track or an index into items; setCurrentIndex maps anything out of
   * range to -1, and next and previous take their values from the play order.
   */
  private int currentIndex = -1;

  public int size() {
    return items.size();
  }

  /** Null for an index out of range. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** -1 when there is no current track. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    // An index out of range, including -1, clears the current track rather than throwing.
    currentIndex = isValidIndex(index) ? index : -1;
  }

  /** Null when there is no current track. */
  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** True when index is the current track's. */
  public boolean isCurrentIndex(int index) {
    // The -1 test keeps -1 from counting as current when there is no current track.
    return index != -1 && index == currentIndex;
  }

  /** The index of this item object (or the same track), or -1. */
  public int indexOf(AudioItem item) {
    // List.indexOf matches by AudioItem.equals; only when that finds nothing does the loop fall
    // back to isSameAs, stopping at the first match.
    int index = items.indexOf(item);
    if (index == -1) {
      for (int i = 0; i < items.size() && index == -1; i++) {
        if (items.get(i).isSameAs(item)) {
          index = i;
        }
      }
    }
    return index;
  }

  /** The index of the first item with this uri, or -1. */
  public int indexOfUri(String uri) {
    // A null uri matches nothing and gives -1 without reading the list.
    for (int i = 0; uri != null && i < items.size(); i++) {
      if (uri.equals(items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /** The uri of the item at index, or null. */
  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /** A new random play order over every item; the item list itself keeps its order. */
  public void shuffle() {
    // Only playOrder changes; order() ignores it in SEQUENTIAL mode, so a shuffle takes effect
    // while shuffleMode is SHUFFLE and survives a switch away and back.
    Collections.shuffle(playOrder);
  }

  /**
   * In SEQUENTIAL mode this is a fresh identity list 0..size-1; otherwise it is playOrder itself,
   * so changing the returned list would change playOrder.
   */
  private List<Integer> order() {
    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
      List<Integer> sequential = new ArrayList<>();
      for (int i = 0; i < items.size(); i++) {
        sequential.add(i);
      }
      return sequential;
    }
    return playOrder;
  }

  /** Moves the current index back in play order; from the first track it wraps to the last. */
  public void previous() {
    List<Integer> order = order();
    if (!order.isEmpty()) {
      // indexOf gives -1 when there is no current track, and position <= 0 then picks the last
      // entry, just as from the first. Example: with order [2, 0, 1] and current 2 at position 0,
      // the current index becomes 1.
      int position = order.indexOf(currentIndex);
      currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
    }
  }

  /**
   * Moves the current index on in play order. At the end of a track, ONE_TRACK keeps it, and OFF
   * stops after the last track (false, no current track); otherwise the last track wraps to the
   * first.
   */
  public boolean next(AdvanceReason reason) {
    List<Integer> order = order();
    if (order.isEmpty()) {
      return false;
    }
    // ONE_TRACK replays by leaving the index alone; with no current track it falls through and
    // starts the order.
    if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
      return true;
    }
    // With no current track, position is -1, so (position + 1) % size picks the first entry of the
    // order.
    int position = order.indexOf(currentIndex);
    // Only an end of track under OFF stops at the last entry; a MANUAL advance always wraps.
    // Example: order [2, 0, 1], current 1 at position 2, END_OF_TRACK. Under OFF the index is
    // cleared to -1 and false is returned; under ALL_TRACKS the code takes (2 + 1) % 3 = 0 and
    // makes 2 current.
    if (position == order.size() - 1 && reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
      currentIndex = -1;
      return false;
    }
    currentIndex = order.get((position + 1) % order.size());
    return true;
  }

  /** Same id; false for null. */
  public boolean isSameAs(Playlist other) {
    // A playlist with a null id matches nothing, not even another playlist whose id is null.
    return other != null && id != null && id.equals(other.id);
  }

  /** The very same playlist object; false for null. */
  public boolean matches(Playlist other) {
    return other == this;
  }

  /** The same tracks in the same play order; false for null. */
  public boolean hasSameOrder(Playlist other) {
    // Sizes and play orders are compared first, so the item loop below never runs past the end of
    // other.items.
    if (other == null || other.size() != size() || !order().equals(other.order())) {
      return false;
    }
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).isSameAs(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  void add(AudioItem item) {
    // The new item's index is the current size, so appending it keeps playOrder a permutation of
    // all indexes. For example, with two items this appends 2, and in a shuffled order the new
    // item plays last.
    playOrder.add(items.size());
    items.add(item);
  }

  /**
   * R.string.media_server, kept from the first Context a playlist is made or loaded with, so that
   * a playlist service's addTracks, which gets no Context, can resolve server paths too.
   */
  static volatile String mediaServer;

  static void useMediaServer(Context context) {
    // Only the first Context sets the value; later calls keep it.
    if (mediaServer == null) {
      mediaServer = context.getString(R.string.media_server);
    }
  }

  /** True when the tracks hold a podcast feed, which a playlist service expands into its episodes. */
  public static boolean isExpandable(Context context, int typesRes, int filesRes) {
    useMediaServer(context);
    // Any entry equal to "podcast" makes the playlist expandable, matched case-sensitively here,
    // whereas addTracks upper-cases type names before matching.
    return Arrays.asList(context.getResources().getStringArray(typesRes)).contains("podcast");
  }

  /** Called before a screen syncs its playlist with the service's; there is nothing to prepare. */
  public static void prepare() {
  }

  /**
   * Builds playlists. A screen builds one from its resource arrays with (Context) and
   * fromResources; a playlist service expands one with (id, name) and addTracks, which turns each
   * podcast feed into its episodes.
   */
  public static class PlaylistExpander {
    /* Screen side */
    /** Becomes the playlist's name and folder */
    public String path;
    /** Becomes the playlist's id */
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;

    /* Service side: metadata carried over */
    public String description;
    public String author;
    public String category;
    public String version;

    /**
     * Filled by addTracks in array order, with each feed's episodes in place of its podcast entry;
     * build copies it into the playlist.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * These flags are set on the worker thread and read or set on the main thread; volatile makes
     * each change visible to the other thread, and none of them is ever reset.
     */
    private volatile boolean started;
    private volatile boolean finished;
    private volatile boolean cancelled;
    private volatile boolean failed;

    /**
     * Only captures mediaServer; the caller sets path, ownerClassName and the modes before build.
     */
    public PlaylistExpander(Context context) {
      useMediaServer(context);
    }

    /**
     * The id becomes ownerClassName and the name becomes path, so build gives the expanded
     * playlist the same id, name and folder.
     */
    public PlaylistExpander(String id, String name) {
      ownerClassName = id;
      path = name;
    }

    /** Adds the tracks of four parallel string arrays: files, titles, descriptions, types. */
    public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
      useMediaServer(context);
      // The arrays are read in parallel by index, so titles, descriptions and types must be at
      // least as long as files.
      return addTracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
          context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
    }

    /** Adds the tracks, fetching each podcast feed for its episodes; runs on a worker thread. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      started = true;
      try {
        // Testing cancelled before each entry stops further entries, and further feed fetches,
        // soon after cancel is called.
        for (int i = 0; i < files.length && !cancelled; i++) {
          // Locale.US keeps the upper-casing independent of the device language, so "podcast" in
          // the resources matches PODCAST.
          AudioItem.Type type = AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US));
          // Non-asset paths starting with "/" are relative to the media server, so "/a.mp3"
          // becomes mediaServer + "/a.mp3"; asset paths and full URLs pass unchanged.
          String file = type != AudioItem.Type.ASSET && files[i].startsWith("/") ? mediaServer + files[i] : files[i];
          if (type == AudioItem.Type.PODCAST) {
            addEpisodes(file);
          } else {
            tracks.add(new AudioItem(file, titles[i], descriptions[i], type));
          }
        }
      } catch (IOException | XmlPullParserException e) {
        e.printStackTrace();
        failed = true;
      } finally {
        // finished is set whether the loop completed, was cancelled or threw, so isRunning turns
        // false in every case.
        finished = true;
      }
      return this;
    }

    /** Adds each item of the RSS feed at url as a remote track: its title, description and enclosure. */
    private void addEpisodes(String url) throws IOException, XmlPullParserException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the charset from the document itself.
        parser.setInput(connection.getInputStream(), null);
        AudioItem episode = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
          // Elements in a namespace get "" as their tag and match none of the branches below, so
          // only plain item, title, description and enclosure elements count.
          String tag = "".equals(parser.getNamespace()) ? parser.getName() : "";
          if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
            // A new item starts a fresh episode; a title or description outside any item, such as
            // the channel's own, is ignored because episode is null there.
            episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
          } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag)) {
            // nextText consumes the element's text and leaves the parser on its end tag, which the
            // loop's next() then steps past.
            episode.title = parser.nextText();
          } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(tag)) {
            episode.description = parser.nextText();
          } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag)) {
            episode.uri = parser.getAttributeValue(null, "url");
          } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
            // An item whose enclosure has no url attribute, or that has no enclosure, is dropped
            // rather than added without a uri.
            if (episode != null && episode.uri != null) {
              tracks.add(episode);
            }
            episode = null;
          }
        }
      } finally {
        // The connection is released even when the status check or parsing throws.
        connection.disconnect();
      }
    }

    /** The playlist; null when expanding failed or was cancelled. */
    public Playlist build() {
      // A cancelled expansion gives null even if every track had already been added.
      if (failed || cancelled) {
        return null;
      }
      Playlist playlist = new Playlist();
      playlist.id = ownerClassName;
      playlist.name = path;
      // name and folder both come from path, so asset tracks resolve under assets/<path>/.
      playlist.folder = path;
      playlist.description = description;
      playlist.author = author;
      playlist.category = category;
      playlist.version = version;
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode;
      // add builds playOrder as the identity order alongside items, and shuffling afterwards only
      // reorders that.
      for (AudioItem track : tracks) {
        playlist.add(track);
      }
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }

    /** Stops an expansion; called from the main thread. */
    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isRunning() {
      return started && !finished;
    }

    public boolean isPending() {
      return !started;
    }
  }

  /**
   * Saves a playlist as JSON in app-private storage and loads it back.
   */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /** Set to CANCELLED from the main thread to stop a load */
    public volatile LoaderState state = LoaderState.PENDING;
    /** When the loaded playlist was saved, in milliseconds since the epoch */
    public long timestamp;

    /* Moves state on only from the state expected, so a CANCELLED set by the main thread stays */
    private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
        AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

    /**
     * Set by the saving constructor, or by read once a load has parsed; open marks DONE only when
     * it is non-null.
     */
    private Playlist playlist;

    /** A loader that loads. */
    public PlaylistLoader() {
    }

    /** A loader that saves this playlist. */
    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Reads the saved file; FileNotFoundException when there is none. */
    public void open(Context context, String filename) throws IOException {
      useMediaServer(context);
      // A loader runs once: a second open or save, or one after a cancel, finds the state past
      // PENDING and returns without doing anything.
      if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
        return;
      }
      try (InputStream in = context.openFileInput(filename)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop and the test below stop reading and skip parsing as soon as a cancel moves the
        // state off RUNNING.
        for (int n; (n = in.read(buffer)) != -1 && state == LoaderState.RUNNING; ) {
          bytes.write(buffer, 0, n);
        }
        if (state == LoaderState.RUNNING) {
          // A missing file throws FileNotFoundException from openFileInput before this point;
          // playlist stays null, so finally marks the load FAILED.
          read(new JSONObject(bytes.toString("UTF-8")));
        }
      } catch (JSONException e) {
        // JSON errors, such as a missing items array or timestamp, reach the caller as an
        // IOException with the parse error as its cause.
        throw new IOException(filename + " is no saved playlist", e);
      } finally {
        // The compare-and-set only moves the state on from RUNNING, so a CANCELLED set meanwhile
        // is kept, and DONE needs a parsed playlist.
        STATE.compareAndSet(this, LoaderState.RUNNING, playlist != null ? LoaderState.DONE : LoaderState.FAILED);
      }
    }

    private void read(JSONObject json) throws JSONException {
      Playlist loaded = new Playlist();
      // Fields saved as null are absent from the file, because JSONObject.put with a null value
      // removes the key, and opt gives null for them again.
      loaded.id = (String) json.opt("id");
      loaded.name = (String) json.opt("name");
      loaded.folder = (String) json.opt("folder");
      loaded.description = (String) json.opt("description");
      loaded.author = (String) json.opt("author");
      loaded.category = (String) json.opt("category");
      loaded.version = (String) json.opt("version");
      // items, each item's type and timestamp are required, since getJSONArray, getString and
      // getLong throw JSONException when they are missing; type must be an AudioItem.Type name, as
      // save writes name().
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        AudioItem track = new AudioItem((String) item.opt("uri"), (String) item.opt("title"), (String) item.opt("description"),
            AudioItem.Type.valueOf(item.getString("type")));
        track.album = (String) item.opt("album");
        track.artist = (String) item.opt("artist");
        track.year = (String) item.opt("year");
        // Repeat and shuffle modes are not stored, so a loaded playlist starts with OFF,
        // SEQUENTIAL, the identity play order and no current track.
        loaded.add(track);
      }
      timestamp = json.getLong("timestamp");
      // playlist is assigned only after every field has parsed, so a failed parse leaves it null
      // and the load ends FAILED.
      playlist = loaded;
    }

    /** The playlist read by open. */
    public Playlist build(Context context) {
      // Null until open has parsed a file, unless this loader was made with a playlist to save.
      return playlist;
    }

    /**
     * Writes exactly the keys that read expects: id, name, folder, metadata, each track's fields
     * and the save time. The loader must have been made with a playlist.
     */
    public void save(Context context, String filename) throws IOException {
      useMediaServer(context);
      if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
        return;
      }
      boolean saved = false;
      try {
        long now = System.currentTimeMillis();
        JSONArray items = new JSONArray();
        for (AudioItem track : playlist.items) {
          items.put(new JSONObject().put("uri", track.uri).put("title", track.title).put("description", track.description)
              .put("type", track.type.name()).put("album", track.album).put("artist", track.artist).put("year", track.year));
        }
        JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
            .put("description", playlist.description).put("author", playlist.author).put("category", playlist.category)
            .put("version", playlist.version).put("items", items).put("timestamp", now);
        byte[] bytes = json.toString().getBytes("UTF-8");
        // Testing the state again right before writing lets a cancel during serialising skip the
        // write and leave any existing file as it was.
        if (state == LoaderState.RUNNING) {
          // MODE_PRIVATE replaces any earlier file of the same name.
          try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes);
          }
          // timestamp changes only after the bytes are written, and equals the value stored in the
          // file.
          timestamp = now;
          saved = true;
        }
      } catch (JSONException e) {
        throw new IOException("could not write " + filename, e);
      } finally {
        // As in open, a cancel set meanwhile stays CANCELLED; a write that threw leaves saved
        // false, so the state becomes FAILED.
        STATE.compareAndSet(this, LoaderState.RUNNING, saved ? LoaderState.DONE : LoaderState.FAILED);
      }
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }
  }
}
