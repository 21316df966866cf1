package com.jalvomex.nadadering.mobilelegends;

import android.os.Environment;

/**
 * The offline cache's settings.
 */
public final class CacheSettings {
  private CacheSettings() {
  }

  /** Storage for downloads is usable. */
  public static boolean isAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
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
