/*
 * Turns a millisecond count into minutes and two-digit seconds; negative input clamps to 0:00, and
 * minutes are not capped, so 3,600,000 gives 60:00.
 */
package com.jalvomex.nadadering.mobilelegends;

import java.util.Locale;

/**
 * Formats a playback time for the player bar.
 */
public final class TimeFormatter {
  private TimeFormatter() {
  }

  /** Milliseconds as m:ss, for example 75000 gives "1:15". */
  public static String format(int milliseconds) {
    int seconds = Math.max(0, milliseconds) / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
