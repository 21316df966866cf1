/*
 * Declares the offline cache's operations, all keyed by URI: reading an item, setting its state
 * and cached flag, mapping a URI to its local path, and starting a download.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.PendingIntent;

/**
 * What the offline cache offers to the code bound to it.
 */
public interface CacheBinding {

  /** Told of each change of a cached item's state. */
  interface Listener {
    void onStatusChanged(String path, CacheItem.CacheState state);
  }

  void setState(String uri, CacheItem.CacheState state);

  void setCached(String uri, boolean cached);

  CacheItem getItem(String uri);

  boolean contains(String uri);

  String getPath(String originalUri);

  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onSuccess);
}
