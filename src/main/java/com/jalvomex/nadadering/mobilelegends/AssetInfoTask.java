package com.jalvomex.nadadering.mobilelegends;

/**
 * Reads the tags of a bundled asset; executed with its AssetFileDescriptor.
 */
public class AssetInfoTask extends TrackInfoTask {
  public AssetInfoTask(TrackInfoCallback callback) {
  }

  @Override
  protected Object doInBackground(Object... params) {
    throw new UnsupportedOperationException("TODO(track info)");
  }
}
