/*
 * Holds per-URL cache records in a LinkedHashMap, so records keep their insertion order, which is
 * also their order in the saved file. Setters create a default record on first use, and getters
 * return defaults for unknown URLs. merge combines a snapshot of another map into this one and
 * deletes files that no longer belong to any record. write and read serialise to JSON, and file
 * access is locked on the class, so two instances never touch a file at the same moment. Listeners
 * are called outside the map lock.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's record of each URL: its state, whether it is downloaded, and its file. Screens read
 * it from their worker threads while the services change it, so every record is read and written
 * under the map's lock. It is kept in a file as a JSON object keyed by URL.
 */
public class AudioCacheMap {
  /**
   * A shared instance with no delete listener.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** The folder of the downloaded files, in app storage; AudioCacheService sets it in onCreate. */
  static String directory;

  /** Told of deletions the map makes itself. */
  public interface DeleteListener {
    void onDeleted(String originalUri, String destinationPath, boolean success);
  }

  /**
   * Each listener is copied to a local before it is used, so a concurrent reset to null cannot
   * land between the check and the call.
   */
  public DeleteListener deleteListener;
  public CacheBinding.Listener statusListener;

  /**
   * A new record defaults to NONE, not cached, an empty path and value 0.
   */
  private static final class Entry {
    CacheItem.CacheState state = CacheItem.CacheState.NONE;
    boolean cached;
    String path = "";
    /**
     * Saved and restored with the rest of the record; setIntValue sets it.
     */
    int value;

    /**
     * Lets merge take the other map's records and release its lock without sharing mutable
     * objects.
     */
    Entry copy() {
      Entry entry = new Entry();
      entry.state = state;
      entry.cached = cached;
      entry.path = path;
      entry.value = value;
      return entry;
    }
  }

  private final Map<String, Entry> entries = new LinkedHashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * Takes in the records of other, which win where both maps know a URL; a record of other
   * without a file keeps this map's file. A file of this map that no record names any more is
   * deleted.
   */
  public void merge(AudioCacheMap other) {
    // The snapshot is taken under the other map's lock, which is released before this map's lock
    // is taken. Two maps merging into each other therefore never hold both locks.
    Map<String, Entry> theirs = new LinkedHashMap<>();
    synchronized (other) {
      for (Map.Entry<String, Entry> e : other.entries.entrySet())
        theirs.put(e.getKey(), e.getValue().copy());
    }

    List<String[]> orphans = new ArrayList<>();
    synchronized (this) {
      for (Map.Entry<String, Entry> e : theirs.entrySet()) {
        Entry mine = entries.get(e.getKey());
        Entry entry = e.getValue();
        // Example: this map has "/a.mp3" cached and the incoming record has an empty path, so the
        // record takes "/a.mp3" and cached. If the incoming path were "/b.mp3", then "/a.mp3"
        // would become an orphan.
        if (null != mine && entry.path.isEmpty()) {
          entry.path = mine.path;
          entry.cached = mine.cached;
        } else if (null != mine && !mine.path.isEmpty() && !mine.path.equals(entry.path)) {
          orphans.add(new String[] { e.getKey(), mine.path });
        }
        // URLs only this map knows are left untouched.
        entries.put(e.getKey(), entry);
      }
    }

    // Files are deleted after the lock is released, so disk work does not block readers; only
    // files that still exist are reported.
    for (String[] orphan : orphans) {
      File file = new File(orphan[1]);
      if (file.exists()) {
        boolean deleted = file.delete();
        DeleteListener listener = deleteListener;
        if (null != listener)
          listener.onDeleted(orphan[0], orphan[1], deleted);
      }
    }
  }

  public synchronized boolean isCached(String uri) {
    Entry entry = entries.get(uri);
    return null != entry && entry.cached;
  }

  public synchronized boolean contains(String uri) {
    return entries.containsKey(uri);
  }

  /** A snapshot of the record; CacheItem.empty() for a URL the map does not know. */
  public synchronized CacheItem getItem(String uri) {
    Entry entry = entries.get(uri);
    if (null == entry) return CacheItem.empty();

    CacheItem item = new CacheItem();
    item.state = entry.state;
    item.cached = entry.cached;
    item.fileName = entry.path;
    return item;
  }

  /** The file's full path, "" when there is none. */
  public synchronized String getPath(String uri) {
    Entry entry = entries.get(uri);
    return null == entry ? "" : entry.path;
  }

  public synchronized void setPath(String uri, String path) {
    // null is stored as "", so getPath and merge's isEmpty checks never see null.
    entry(uri).path = null == path ? "" : path;
  }

  /** A fresh path in getDirectory(), with the extension of the URL's file. */
  public String newPath(String uri) {
    // For ".../song.mp3" the name becomes "<uuid>.mp3". A name without a dot, one whose only dot
    // is first such as ".mp3", or a URL with no path segment gets no extension.
    String name = Uri.parse(uri).getLastPathSegment();
    int dot = null == name ? -1 : name.lastIndexOf('.');
    return new File(getDirectory(), UUID.randomUUID() + (dot > 0 ? name.substring(dot) : "")).getPath();
  }

  public String getDirectory() {
    return directory;
  }

  public synchronized CacheItem.CacheState getState(String uri) {
    Entry entry = entries.get(uri);
    return null == entry ? CacheItem.CacheState.NONE : entry.state;
  }

  public void setState(String uri, CacheItem.CacheState state) {
    boolean changed;
    synchronized (this) {
      Entry entry = entry(uri);
      // The listener fires only on a real change, so setting the same state twice notifies once.
      changed = entry.state != state;
      entry.state = state;
    }

    // Called outside the lock, so the listener may call back into the map.
    CacheBinding.Listener listener = statusListener;
    if (changed && null != listener)
      listener.onStatusChanged(uri, state);
  }

  public synchronized void setCached(String uri, boolean cached) {
    entry(uri).cached = cached;
  }

  public synchronized void setIntValue(String uri, int value) {
    entry(uri).value = value;
  }

  /**
   * Callers must hold the map lock; a missing record is created with defaults.
   */
  private Entry entry(String uri) {
    Entry entry = entries.get(uri);
    if (null == entry) {
      entry = new Entry();
      entries.put(uri, entry);
    }
    return entry;
  }

  /** Writes the map to file. */
  void write(File file) throws IOException {
    byte[] bytes;
    synchronized (this) {
      try {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
          Entry entry = e.getValue();
          json.put(e.getKey(), new JSONObject().put("state", entry.state.name()).put("cached", entry.cached)
            .put("path", entry.path).put("value", entry.value));
        }
        // The JSON is built under the map lock, and the bytes are written outside it, under the
        // class lock.
        bytes = json.toString().getBytes("UTF-8");
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    // This class lock serialises every map file write and read across instances.
    synchronized (AudioCacheMap.class) {
      try (OutputStream out = new FileOutputStream(file)) {
        out.write(bytes);
      }
    }
  }

  /** Reads a map that write made. */
  static AudioCacheMap read(File file) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    synchronized (AudioCacheMap.class) {
      try (InputStream in = new FileInputStream(file)) {
        byte[] buffer = new byte[8192];
        // The loop stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; )
          bytes.write(buffer, 0, n);
      }
    }

    AudioCacheMap map = new AudioCacheMap(null);
    try {
      JSONObject json = new JSONObject(bytes.toString("UTF-8"));
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String uri = keys.next();
        JSONObject record = json.getJSONObject(uri);
        Entry entry = map.entry(uri);
        // An unknown state name throws IllegalArgumentException, which becomes an IOException just
        // as a missing key does.
        entry.state = CacheItem.CacheState.valueOf(record.getString("state"));
        entry.cached = record.getBoolean("cached");
        entry.path = record.getString("path");
        entry.value = record.getInt("value");
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
    return map;
  }
}
