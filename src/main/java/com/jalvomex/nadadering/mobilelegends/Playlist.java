package com.jalvomex.nadadering.mobilelegends;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

  final List<AudioItem> items = new ArrayList<>();
  /** Item indexes in play order; the identity order unless shuffled */
  List<Integer> playOrder = new ArrayList<>();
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
    return index != -1 && index == currentIndex;
  }

  /** The index of this item object (or the same track), or -1. */
  public int indexOf(AudioItem item) {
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
    Collections.shuffle(playOrder);
  }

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
    if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
      return true;
    }
    int position = order.indexOf(currentIndex);
    if (position == order.size() - 1 && reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
      currentIndex = -1;
      return false;
    }
    currentIndex = order.get((position + 1) % order.size());
    return true;
  }

  /** Same id; false for null. */
  public boolean isSameAs(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  /** The very same playlist object; false for null. */
  public boolean matches(Playlist other) {
    return other == this;
  }

  /** The same tracks in the same play order; false for null. */
  public boolean hasSameOrder(Playlist other) {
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
    playOrder.add(items.size());
    items.add(item);
  }

  /** True when the tracks hold a podcast feed, which a playlist service expands into its episodes. */
  public static boolean isExpandable(Context context, int typesRes, int filesRes) { throw new UnsupportedOperationException("TODO(model)"); }

  /** Called before a screen syncs its playlist with the service's. */
  public static void prepare() { throw new UnsupportedOperationException("TODO(model)"); }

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

    public PlaylistExpander(Context context) { throw new UnsupportedOperationException("TODO(model)"); }

    public PlaylistExpander(String id, String name) { throw new UnsupportedOperationException("TODO(model)"); }

    /** Adds the tracks of four parallel string arrays: files, titles, descriptions, types. */
    public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) { throw new UnsupportedOperationException("TODO(model)"); }

    /** Adds the tracks, fetching each podcast feed for its episodes; runs on a worker thread. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException("TODO(model)"); }

    /** The playlist; null when expanding failed or was cancelled. */
    public Playlist build() { throw new UnsupportedOperationException("TODO(model)"); }

    /** Stops an expansion; called from the main thread. */
    public void cancel() { throw new UnsupportedOperationException("TODO(model)"); }

    public boolean isCancelled() { throw new UnsupportedOperationException("TODO(model)"); }

    public boolean isRunning() { throw new UnsupportedOperationException("TODO(model)"); }

    public boolean isPending() { throw new UnsupportedOperationException("TODO(model)"); }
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

    /** A loader that loads. */
    public PlaylistLoader() { throw new UnsupportedOperationException("TODO(model)"); }

    /** A loader that saves this playlist. */
    public PlaylistLoader(Playlist playlist) { throw new UnsupportedOperationException("TODO(model)"); }

    /** Reads the saved file; FileNotFoundException when there is none. */
    public void open(Context context, String filename) throws IOException { throw new UnsupportedOperationException("TODO(model)"); }

    /** The playlist read by open. */
    public Playlist build(Context context) { throw new UnsupportedOperationException("TODO(model)"); }

    public void save(Context context, String filename) throws IOException { throw new UnsupportedOperationException("TODO(model)"); }

    public boolean isCancelled() { throw new UnsupportedOperationException("TODO(model)"); }

    public boolean hasFailed() { throw new UnsupportedOperationException("TODO(model)"); }

    public boolean isRunning() { throw new UnsupportedOperationException("TODO(model)"); }

    public boolean isPending() { throw new UnsupportedOperationException("TODO(model)"); }
  }
}
