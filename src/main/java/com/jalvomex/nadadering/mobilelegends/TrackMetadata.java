/*
 * Parses a stream server's one-line status page into an on-line flag, listener counts, bitrate and
 * current title. parseDefaultStream builds a fresh object for each page that matches and returns
 * null for any other text, while empty() hands out one shared placeholder.
 */
package com.jalvomex.nadadering.mobilelegends;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status, as its server's status page (SHOUTCAST 7.html) gives it.
 */
public class TrackMetadata {
  private static final TrackMetadata EMPTY = new TrackMetadata();
  /**
   * Each count is 1 to 9 digits, so parseInt never overflows (at most 999,999,999). The greedy
   * title runs to the last </body> and crosses line breaks because of DOTALL, and the tags match
   * in any letter case.
   */
  private static final Pattern STATUS_PAGE = Pattern.compile(
      "<body>(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*)</body>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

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
    Matcher page = STATUS_PAGE.matcher(html);
    // find() accepts the body anywhere in the page, with text before or after it.
    if (!page.find()) {
      return null;
    }
    TrackMetadata metadata = new TrackMetadata();
    metadata.currentListeners = Integer.parseInt(page.group(1));
    metadata.status = Integer.parseInt(page.group(2));
    metadata.peakListeners = Integer.parseInt(page.group(3));
    metadata.maxListeners = Integer.parseInt(page.group(4));
    metadata.uniqueListeners = Integer.parseInt(page.group(5));
    metadata.bitrate = Integer.parseInt(page.group(6));
    // Group 7 always takes part in a match, so the title is never null, though it is empty when
    // nothing follows the sixth comma.
    metadata.songTitle = page.group(7);
    return metadata;
  }
}
