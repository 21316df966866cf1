package com.jalvomex.nadadering.mobilelegends;

/**
 * A live stream's status, as its server's status page (SHOUTCAST 7.html) gives it.
 */
public class TrackMetadata {
  private static final TrackMetadata EMPTY = new TrackMetadata();

  /** Non-zero when the stream is online */
  public int status;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  String songTitle = "";

  /** The shared "no status" result; callers compare it by identity. */
  public static TrackMetadata empty() {
    return EMPTY;
  }

  /** The song playing now; never null. */
  public String getSongTitle() {
    return songTitle;
  }

  /**
   * Reads a status page: "current,status,peak,max,unique,bitrate,song title" in its body. Null
   * when the page is not a status page.
   */
  public static TrackMetadata parseDefaultStream(String html) {
    throw new UnsupportedOperationException("TODO(track info)");
  }
}
