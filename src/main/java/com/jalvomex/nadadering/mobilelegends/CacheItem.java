/*
 * Holds one URL's cache record: its state, whether the file is kept, and its file name.
 */
package com.jalvomex.nadadering.mobilelegends;

/**
 * What the offline cache knows of one URL.
 */
public class CacheItem {
  public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  /**
   * Shared by every caller of empty(), so a change to its fields would reach them all.
   */
  private static final CacheItem EMPTY = new CacheItem();

  public CacheState state = CacheState.NONE;
  /** The file is downloaded and kept */
  public boolean cached;
  /** Where the download is (or goes) */
  public String fileName;

  /** The record of a URL the cache does not know. */
  public static CacheItem empty() {
    return EMPTY;
  }
}
