/*
 * Writes a registered cache map to its file on a worker thread, running as a foreground service
 * while it works. The outcome goes back by local broadcast, whose action is the broadcast prefix
 * plus the outcome word, with the FILENAME echoed.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that file in app
 * storage, and tells the service with SAVED, or CANCELLED (no such map) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** Started with startForegroundService, the service shows this while it works. */
  static Notification notification(Context context) {
    // On Android 8 and later this is shown only if a notification channel with the id
    // "audio_cache" exists.
    return new NotificationCompat.Builder(context, "audio_cache")
      .setContentTitle(context.getString(R.string.app_name))
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setOngoing(true)
      .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Called for every start command, before the intent is queued, which a service started with
    // startForegroundService must do promptly. Reusing one id updates a single notification.
    startForeground(R.id.audio_download_notification, notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME");
    // When no map is registered under the name, the outcome stays CANCELLED and nothing is
    // written.
    AudioCacheMap map = AudioCacheService.getCache(fileName);

    String outcome = "CANCELLED";
    if (null != map) {
      try {
        // The same private-files location that AudioCacheLoader reads from.
        map.write(getFileStreamPath(fileName));
        outcome = "SAVED";
      } catch (IOException e) {
        outcome = "ERROR";
      }
    }

    Intent result = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCacheSaver.broadcast." + outcome);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
