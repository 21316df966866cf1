package com.jalvomex.nadadering.mobilelegends;

/**
 * Reads a live stream's status page; executed with the stream's URL.
 */
public class MetadataFetchTask extends TrackInfoTask {

  /** Receives the result on the main thread. */
  public interface DownloadListener {
    void onResult(TrackMetadata metadata);

    /** code -1: the page is not a status page; -3: the connection failed. */
    void onError(String url, int code);
  }

  public MetadataFetchTask(DownloadListener listener) {
  }

  @Override
  protected Object doInBackground(Object... params) {
    throw new UnsupportedOperationException("TODO(track info)");
  }
}
