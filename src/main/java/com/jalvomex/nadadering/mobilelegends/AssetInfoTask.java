/*
 * Runs readTags on the first execute parameter in the background and hands the resulting TrackInfo
 * to the callback on the main thread.
 */
package com.jalvomex.nadadering.mobilelegends;

/**
 * Reads the tags of a bundled asset; executed with its AssetFileDescriptor.
 */
public class AssetInfoTask extends TrackInfoTask {
  private final TrackInfoCallback callback;

  public AssetInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Object doInBackground(Object... params) {
    return readTags(params[0]);
  }

  @Override
  protected void onPostExecute(Object result) {
    callback.onTrackInfo((TrackInfo) result);
  }
}
