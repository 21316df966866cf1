/*
 * Downloads one URL to one path per queued intent and reports through local broadcasts named
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras.
 * Cancels are recorded in onStartCommand on the main thread, because IntentService handles intents
 * one at a time and a cancel queued behind a running download would arrive too late. The worker
 * checks the shared cancelled map before starting, after every block read and after the transfer.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, and tells AudioCacheService how it goes. Its
 * CANCEL action stops the downloads of FROM_URI that started before its TIMESTAMP, queued or
 * running (at the next block read).
 */
public class FileDownloader extends IntentService {
  private static final String EXTRA = "com.jalvomex.nadadering.mobilelegends.extra.";
  private static final String BROADCAST = "com.jalvomex.nadadering.mobilelegends.FileDownloader.broadcast.";
  private static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.FileDownloader.action.CANCEL";

  /** Time of the last cancel of each URL. */
  private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel without a timestamp counts from now, so every download requested earlier is
    // affected.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
      if (null != fromUri)
        cancelled.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (ACTION_CANCEL.equals(intent.getAction())) return;

    String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
    // A missing timestamp is 0, so any cancel recorded for this URL stops the download.
    long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

    Intent result = new Intent();
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Every result carries the request's identifying extras back, so the receiver can match it to
    // its cache file and item.
    result.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    result.putExtra(EXTRA + "FROM_URI", fromUri);
    result.putExtra(EXTRA + "TO_PATH", toPath);

    if (isCancelled(fromUri, timestamp)) {
      send(result, "CANCELLED");
      return;
    }

    File file = new File(toPath);
    if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
      send(result.putExtra(EXTRA + "ERROR_MESSAGE", toPath + " exists"), "ERROR");
      return;
    }

    HttpURLConnection http = null;
    try {
      http = (HttpURLConnection) new URL(fromUri).openConnection();
      http.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));

      int code = http.getResponseCode();
      String type = http.getContentType();
      // Parameters are cut off and the media type lower-cased, e.g. "Audio/MPEG; charset=x"
      // becomes "audio/mpeg"; a missing header gives "".
      type = null == type ? "" : type.split(";")[0].trim().toLowerCase();
      if (HttpURLConnection.HTTP_OK != code) {
        send(result.putExtra(EXTRA + "ERROR_MESSAGE", "HTTP " + code + " " + fromUri), "ERROR");
        return;
      }
      if (null != unacceptable && unacceptable.contains(type)) {
        send(result.putExtra(EXTRA + "ERROR_MESSAGE", "Refused " + type + " from " + fromUri), "ERROR");
        return;
      }

      send(new Intent(result), "DOWNLOADING");

      long total = http.getContentLength();
      long done = 0;
      long reported = 0;
      try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        // A block read after a cancel is not written; the loop ends at end of stream, where read
        // returns -1.
        for (int n; (n = in.read(buffer)) > 0 && !isCancelled(fromUri, timestamp); ) {
          out.write(buffer, 0, n);
          done += n;
          // The first block is reported, then roughly one message per 64 KiB: with full 8192-byte
          // reads that happens at 8192, 73728, then 139264 bytes.
          if (0 == reported || done - reported >= 65536) {
            reported = done;
            // Each progress message is a copy, so PROGRESS_BYTES and TOTAL_BYTES never ride along
            // on the final DOWNLOADED or CANCELLED message.
            send(new Intent(result).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
          }
        }
      }

      if (isCancelled(fromUri, timestamp)) {
        file.delete();
        send(result, "CANCELLED");
        return;
      }

      // The autoplay flag and intent are passed on only with a successful download.
      result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
      PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
      if (null != autoplayIntent)
        result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
      send(result, "DOWNLOADED");
    } catch (IOException e) {
      file.delete();
      // An I/O error that follows a cancel is reported as a cancel, not as an error.
      if (isCancelled(fromUri, timestamp))
        send(result, "CANCELLED");
      else
        send(result.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())), "ERROR");
    } finally {
      if (null != http)
        http.disconnect();
    }
  }

  private boolean isCancelled(String fromUri, long timestamp) {
    Long cancelledAt = cancelled.get(fromUri);
    // For example, a download requested at 1000 is stopped by a cancel recorded at 1500 but not by
    // one recorded at 900.
    return null != cancelledAt && cancelledAt >= timestamp;
  }

  private void send(Intent intent, String name) {
    intent.setAction(BROADCAST + name);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
