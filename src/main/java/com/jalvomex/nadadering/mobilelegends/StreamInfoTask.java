package com.jalvomex.nadadering.mobilelegends;

/**
 * Reads the tags of a remote file; executed with its URL.
 */
public class StreamInfoTask extends TrackInfoTask {
  public StreamInfoTask(TrackInfoCallback callback) {
  }

  @Override
  protected Object doInBackground(Object... params) {
    throw new UnsupportedOperationException("TODO(track info)");
  }
}
