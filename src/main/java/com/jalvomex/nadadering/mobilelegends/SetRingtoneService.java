/*
 * Handles each request on the IntentService's worker thread. It opens the item's audio, either an
 * asset under the given folder or the file the audio cache downloaded, and copies it through
 * MediaStore into the public ringtone, notification or alarm folder. It then sets the copy as the
 * default sound of that type. Any failure along the way is logged and reported as not set, and the
 * outcome is toasted on the main thread and sent as a local RINGTONE_SET or ERROR broadcast.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm.
 */
public class SetRingtoneService extends IntentService {
  public static final String AUDIO_ITEM = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM";
  public static final String AUDIO_FOLDER = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER";
  public static final String RINGTONE_TYPE = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE";
  public static final String RINGTONE_SET = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET";
  public static final String ERROR = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  /**
   * Copies the item's audio into the shared folder of its sound type, adds it to MediaStore and
   * makes it the default; toasts and broadcasts the outcome.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
    // Without a RINGTONE_TYPE extra the track becomes the ringtone.
    int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    boolean set = false;
    try {
      Uri uri = copyToMediaStore(item, intent.getStringExtra(AUDIO_FOLDER), type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      set = true;
    } catch (IOException | RuntimeException e) {
      Log.w("SetRingtoneService", "Could not set the sound", e);
    }
    int label = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
        : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
    final String message = getString(set ? R.string.ringtone_set : R.string.ringtone_not_set, getString(label));
    // onHandleIntent runs off the main thread, and a Toast needs a thread with a Looper, so the
    // toast is posted to the main looper.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
      }
    });
    Intent result = new Intent(set ? RINGTONE_SET : ERROR);
    // The broadcast carries only its action; receivers learn success or failure from it, not the
    // new uri.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /** The asset folder/uri, or the item's downloaded file. */
  private InputStream openAudio(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // A null or empty folder means the uri is itself the asset path; otherwise the path is
      // folder/uri.
      return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
    }
    AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
    CacheItem cacheItem = cache != null ? cache.getItem(item.uri) : null;
    // A remote track counts only once it is fully downloaded; an unknown or unfinished entry
    // throws FileNotFoundException, an IOException, so the sound is reported as not set.
    if (cacheItem == null || !cacheItem.cached || cacheItem.fileName == null) {
      throw new FileNotFoundException("Not downloaded: " + item.uri);
    }
    return new FileInputStream(cacheItem.fileName);
  }

  private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
    // The file name is the uri's last path segment, so "a/b/beep.mp3" gives "beep.mp3"; it also
    // serves as the title when the item has none.
    String name = Uri.parse(item.uri).getLastPathSegment();
    String mimeType = URLConnection.guessContentTypeFromName(name);
    String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
    // When no MIME type can be guessed from the name, audio/mpeg is used.
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    ContentResolver resolver = getContentResolver();
    try (InputStream in = openAudio(item, folder)) {
      // From Android 10 (Q) the copy goes into MediaStore by RELATIVE_PATH and the content uri it
      // returns, instead of through a file path.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        // A null insert result means MediaStore made no row; it is raised as an IOException so the
        // outer catch reports failure.
        if (uri == null) {
          throw new IOException("MediaStore did not take " + name);
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
          // openOutputStream may hand back null, which copy turns into an IOException.
          copy(in, out);
        }
        return uri;
      }
      // Before Q the file is written straight into the public directory, which is created if
      // needed, and then registered with MediaStore by its path.
      File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        copy(in, out);
      }
      Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      // Deleting any row for the same path first keeps repeated sets of one file from leaving
      // several MediaStore entries.
      resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
      Uri uri = resolver.insert(table, values);
      if (uri == null) {
        throw new IOException("MediaStore did not take " + name);
      }
      return uri;
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    if (out == null) {
      throw new IOException("No stream to write to");
    }
    byte[] buffer = new byte[8192];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
  }
}
