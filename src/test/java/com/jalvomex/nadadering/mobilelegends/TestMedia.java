/*
 * Registers one MediaInfoProvider that ignores the data source and answers every lookup with the
 * same duration and a zero preparation delay, so any URL, file or asset prepares at once and can
 * play to completion.
 */
package com.jalvomex.nadadering.mobilelegends;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Tells Robolectric's MediaPlayer that every data source is a playable track of DURATION_MS, so
 * playback runs. Robolectric resets this before each test: call install() in each.
 */
public final class TestMedia {
  public static final int DURATION_MS = 10000;

  private TestMedia() {
  }

  public static void install() {
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
        return new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0);
      }
    });
  }
}
