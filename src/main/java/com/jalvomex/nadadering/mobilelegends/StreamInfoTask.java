/*
 * Reads a remote track's tags by passing the URL, the first parameter, to readTags, then hands the
 * result, cast to TrackInfo, to the callback.
 */
package com.jalvomex.nadadering.mobilelegends;

/**
 * Reads the tags of a remote file; executed with its URL.
 */
public class StreamInfoTask extends TrackInfoTask {
  private final TrackInfoCallback callback;

  public StreamInfoTask(TrackInfoCallback callback) {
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
