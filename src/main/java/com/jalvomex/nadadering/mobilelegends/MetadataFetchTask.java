/*
 * Fetches a stream server's status page off the main thread and parses it into TrackMetadata. On
 * the main thread the listener always gets onResult, preceded by onError when nothing was parsed.
 */
package com.jalvomex.nadadering.mobilelegends;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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

  private final DownloadListener listener;
  private String url;
  /** -1 unless the connection failed */
  private int code = -1;

  public MetadataFetchTask(DownloadListener listener) {
    this.listener = listener;
  }

  @Override
  protected Object doInBackground(Object... params) {
    url = (String) params[0];
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(
          url + (url.endsWith("/") ? "" : "/") + "7.html").openConnection();
      // A SHOUTCAST server sends its status page, not the stream, only to a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try {
        TrackMetadata metadata = null;
        // A non-OK answer leaves metadata null, so code stays -1, the "not a status page" case.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          InputStream in = connection.getInputStream();
          ByteArrayOutputStream page = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          // The whole page is buffered before it is decoded as UTF-8.
          for (int n; (n = in.read(buffer)) > 0; ) {
            page.write(buffer, 0, n);
          }
          metadata = TrackMetadata.parseDefaultStream(page.toString("UTF-8"));
        }
        return metadata;
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      code = -3;
      return null;
    }
  }

  @Override
  protected void onPostExecute(Object result) {
    if (result == null) {
      listener.onError(url, code);
      // onResult then gets the empty record instead of null.
      result = TrackMetadata.empty();
    }
    listener.onResult((TrackMetadata) result);
  }
}
