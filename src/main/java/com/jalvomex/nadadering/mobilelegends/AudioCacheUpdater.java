/*
 * Runs as a foreground service with AudioCacheSaver's notification. It handles only the
 * SET_DOWNLOADED action, and any other action ends with no broadcast at all. The record's path and
 * cached flag are set before its state, so a status listener that sees DOWNLOADED finds the path
 * already in place. The whole map is then written back before the reply is sent.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, the original URL, downloaded to PATH) in the
 * cache file AUDIO_CACHE_FILENAME, which is not the current one: in its registered map if it has
 * one, else in the map read from the file (or a new one), and writes that map to the file. It
 * tells AudioCacheService with SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or CANCELLED (nothing
 * to record) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action returns without replying.
    if (!"com.jalvomex.nadadering.mobilelegends.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

    String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.KEY");
    String path = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.PATH");

    Intent result = new Intent();
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // KEY is echoed on every outcome so the receiver can match the reply.
    result.putExtra("com.jalvomex.nadadering.mobilelegends.extra.KEY", key);

    String outcome = "CANCELLED";
    // All three values are needed; if any is missing or the filename is empty, the outcome is
    // CANCELLED.
    if (null != fileName && fileName.length() > 0 && null != key && null != path) {
      try {
        File file = getFileStreamPath(fileName);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // A registered map is preferred, so the in-memory map and the file agree after the write.
        // Otherwise the file is read, or a new map is started when there is no file.
        if (null == map)
          map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);

        map.setPath(key, path);
        map.setCached(key, true);
        // Set last: setState notifies the map's status listener, and by then the path and cached
        // flag are already recorded.
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        // Overwrites the file with the whole map.
        map.write(file);

        outcome = "SAVED";
        // PATH and the autoplay extras go into the reply only on success.
        result.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PATH", path);
        result.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
          intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT");
        if (null != autoplayIntent)
          result.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", autoplayIntent);
      } catch (IOException e) {
        // A failed read or write gives ERROR. A registered map keeps the new record in memory even
        // though the file was not written.
        outcome = "ERROR";
      }
    }

    result.setAction("com.jalvomex.nadadering.mobilelegends.AudioCacheUpdater.broadcast." + outcome);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
