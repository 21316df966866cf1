/*
 * Answers the screens' player-type setting, which is always STREAM whatever Context is passed.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.content.Context;

/**
 * The player settings the screens read.
 */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  /** The app plays its tracks as streams. */
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
