/*
 * Names the only playback mode, STREAM, which PodcastPreferences always returns.
 */
package com.jalvomex.nadadering.mobilelegends;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
  STREAM
}
