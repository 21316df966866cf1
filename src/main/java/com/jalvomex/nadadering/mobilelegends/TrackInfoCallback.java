/*
 * Single-method listener through which a finished tag lookup delivers its result.
 */
package com.jalvomex.nadadering.mobilelegends;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read, on the main thread; null when the
 * file has none.
 */
public interface TrackInfoCallback {
  void onTrackInfo(TrackInfo trackInfo);
}
