/*
 * Derives every cache setting from one check: whether AudioCacheMap's folder is set and either
 * exists or can be created.
 */
package com.jalvomex.nadadering.mobilelegends;

import java.io.File;

/**
 * The offline cache's settings.
 */
public final class CacheSettings {
  private CacheSettings() {
  }

  /** Storage for downloads is usable: the cache's folder, in app storage, is there or can be made. */
  public static boolean isAvailable() {
    String directory = AudioCacheMap.directory;
    // mkdirs runs as a side effect, so any of these checks may create the folder.
    return null != directory && (new File(directory).isDirectory() || new File(directory).mkdirs());
  }

  /** Downloaded files are kept and used. */
  public static boolean isCacheEnabled() {
    return isAvailable();
  }

  /** Queued downloads may start on their own. */
  public static boolean isAutoDownloadEnabled() {
    return isAvailable();
  }
}
