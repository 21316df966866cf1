/*
 * Loads a saved cache map on a worker thread and reports the result to AudioCacheService by local
 * broadcast. The action is the broadcast prefix plus the outcome word. The reply always echoes the
 * requested FILENAME and MERGE_AND_DELETE, so the receiver knows which file it concerns and what
 * to do with the loaded map.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map from its file in app storage, registers it with AudioCacheService.putCache
 * and tells the service with LOADED, or FILE_NOT_FOUND, CANCELLED (no file name) or ERROR.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME");

    Intent result = new Intent();
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Echoed on every outcome, including CANCELLED, so a reply can be matched to its request.
    result.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME", fileName);
    result.putExtra("com.jalvomex.nadadering.mobilelegends.extra.MERGE_AND_DELETE",
      intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.extra.MERGE_AND_DELETE", false));

    String outcome;
    if (null == fileName || fileName.length() <= 0) {
      outcome = "CANCELLED";
    } else {
      // Resolves the name inside the app's private files directory; getFileStreamPath throws
      // IllegalArgumentException for a name containing a path separator.
      File file = getFileStreamPath(fileName);
      if (!file.exists()) {
        outcome = "FILE_NOT_FOUND";
      } else {
        try {
          // The map is registered only when the whole file parses; a malformed file gives ERROR
          // and registers nothing.
          AudioCacheService.putCache(fileName, AudioCacheMap.read(file));
          outcome = "LOADED";
        } catch (IOException e) {
          outcome = "ERROR";
        }
      }
    }

    result.setAction("com.jalvomex.nadadering.mobilelegends.AudioCacheLoader.broadcast." + outcome);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
