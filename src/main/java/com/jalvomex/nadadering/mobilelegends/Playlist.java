package com.jalvomex.nadadering.mobilelegends;

import android.content.Context;

import java.io.IOException;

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

  public int size() { throw new UnsupportedOperationException("TODO(model)"); }

  /** Null for an index out of range. */
  public AudioItem getItem(int index) { throw new UnsupportedOperationException("TODO(model)"); }

  /** -1 when there is no current track. */
  public int getCurrentIndex() { throw new UnsupportedOperationException("TODO(model)"); }

  public void setCurrentIndex(int index) { throw new UnsupportedOperationException("TODO(model)"); }

  /** Null when there is no current track. */
  public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO(model)"); }

  public boolean isValidIndex(int index) { throw new UnsupportedOperationException("TODO(model)"); }

  /** True when index is the current track's. */
  public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException("TODO(model)"); }

  /** The index of this item object (or an equal one), or -1. */
  public int indexOf(AudioItem item) { throw new UnsupportedOperationException("TODO(model)"); }

  /** The index of the first item with this uri, or -1. */
  public int indexOfUri(String uri) { throw new UnsupportedOperationException("TODO(model)"); }

  /** The uri of the item at index, or null. */
  public String getUri(int index) { throw new UnsupportedOperationException("TODO(model)"); }

  /** A new random play order over every item; the item list itself keeps its order. */
  public void shuffle() { throw new UnsupportedOperationException("TODO(model)"); }

  /** Moves the current index back in play order. */
  public void previous() { throw new UnsupportedOperationException("TODO(model)"); }

  /**
   * Moves the current index on in play order, by the repeat mode; false when the playlist has
   * ended (repeat off, last track, END_OF_TRACK).
   */
  public boolean next(AdvanceReason reason) { throw new UnsupportedOperationException("TODO(model)"); }

  /** Same id; false for null. */
  public boolean isSameAs(Playlist other) { throw new UnsupportedOperationException("TODO(model)"); }

  /** The very same playlist object; false for null. */
  public boolean matches(Playlist other) { throw new UnsupportedOperationException("TODO(model)"); }

  /** The same tracks in the same play order; false for null. */
  public boolean hasSameOrder(Playlist other) { throw new UnsupportedOperationException("TODO(model)"); }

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
