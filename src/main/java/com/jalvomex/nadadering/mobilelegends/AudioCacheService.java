/*
 * Keeps an in-memory map of audio cache entries for one selected cache file and hands loading,
 * saving, downloading and out-of-band updates to other started services, whose results come back
 * as local broadcasts to four inner receivers. A static registry links cache file names to maps,
 * so this service and those services exchange maps by name. A counter of downloads in flight keeps
 * the service in the foreground with a progress notification, and when it drains to zero the
 * current map is saved if it changed since the last save. Callers must let onCreate run first,
 * since every broadcast goes through the manager it sets up.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/***
 This service serves to manage the file system cache.
 It maintains a persistent store describing the cache.
 It is reponsible for initiating downloads,
 and provides a way to ask for an individual item.
 ***/
public class AudioCacheService extends Service
  implements CacheBinding {
  /**
   * Static registry shared by every instance of this service, created lazily by putCache.
   * startSave registers a map here under the same name it passes to the saver, and mergeAndDelete
   * reads the map a loader produced from here.
   */
  private static Map<String,AudioCacheMap> audioCacheMaps;

  /**
   * Name of the cache file that cacheMap belongs to. Empty means no file has been chosen yet,
   * which useCache treats as having nothing to save before switching.
   */
  private String currentFileName = "";
  /**
   * File a loader was last started for by loadFile, which refuses a second request for the same
   * name until a loader broadcast for it resets this to empty.
   */
  private String loaderFileName;
  /**
   * File to load once the running save ends; every saver outcome loads it and then resets it to
   * empty.
   */
  private String pendingFileName = "";
  /**
   * File a save is running for. startSave refuses another save of the same name, and the saver
   * receiver ignores broadcasts for any other name, until one of its outcomes resets this to
   * empty.
   */
  private String saverFileName;

  /**
   * Compared by hasChanged: a change at 1000 ms after a save at 900 ms counts as unsaved, and a
   * later save at 1200 ms clears it.
   */
  private long lastChangeMillis;
  private long lastSaveMillis;

  /**
   * Incremented by each download call that gets past the pending check and decremented by
   * finishOne, which also clamps it at zero.
   */
  private int activeDownloads;

  /**
   * Receivers are created and registered in onCreate and unregistered and nulled in onDestroy, so
   * null means not registered.
   */
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Set in onCreate; every send method and the status listener use it, so none of them may run
   * before onCreate.
   */
  android.support.v4.content.LocalBroadcastManager localBroadcastManager;

  /**
   * URIs started by download and not yet finished. removePending drops the set to null when it
   * empties, so every reader must allow null.
   */
  private Set<String> pendingUrls;

  /**
   * Built once by notificationBuilder and reused, so each progress update changes the same
   * notification rather than creating a new one.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * Map in use for currentFileName; replaced by setCurrent and mergeAndDelete, and set to null in
   * onDestroy.
   */
  AudioCacheMap cacheMap;

  private void markChanged() {
    lastChangeMillis = System.currentTimeMillis();
  }

  private void markSaved() {
    lastSaveMillis = System.currentTimeMillis();
  }

  /**
   * Strictly greater, so a change and a save stamped in the same millisecond count as saved.
   */
  private boolean hasChanged() {
    return lastChangeMillis > lastSaveMillis;
  }

  /**
   * Empty or null names are ignored; a null map removes the entry instead, since ConcurrentHashMap
   * cannot hold null values.
   */
  public static void putCache(String fileName, AudioCacheMap cacheMap) {
    if (null == fileName || fileName.length() <= 0) return;

    if (null == audioCacheMaps)
      audioCacheMaps = new ConcurrentHashMap<>();

    if (null == audioCacheMaps) return;

    if (null == cacheMap) {
      audioCacheMaps.remove(fileName);
      return;
    }

    audioCacheMaps.put(fileName, cacheMap);
  }

  /**
   * Returns null for an empty name or when nothing was ever registered.
   */
  public static AudioCacheMap getCache(String fileName) {
    if (null == fileName || fileName.length() <= 0) return null;
    if (null == audioCacheMaps) return null;

    return audioCacheMaps.get(fileName);
  }

  /**
   * Runs after a loader finished a file in merge mode. It takes the map loaded under fileName,
   * calls merge on it with the current map, adopts it as the current map under currentFileName,
   * then deletes fileName from disk, flags it not found and drops it from the registry. Returns
   * false, changing nothing, for an empty name, the current file's name, or a name with no
   * registered map.
   */
  private boolean mergeAndDelete(String fileName) {
    if (null == fileName || fileName.length() <= 0) return false;
    if (fileName.equals(currentFileName)) return false;

    AudioCacheMap toMerge = getCache(fileName);
    if (null == toMerge) return false;

    if (null != toMerge) {
      // Attaching this service's listeners makes deletions and status changes in the adopted map
      // reach the broadcasts below.
      toMerge.deleteListener = mapCallback;
      toMerge.statusListener = statusListener;

      if (toMerge != cacheMap && null != cacheMap)
        toMerge.merge(cacheMap);

      cacheMap = toMerge;
      // Registered under the current name, because the entry under fileName is removed at the end.
      putCache(currentFileName, cacheMap);

    }

    // getFileStreamPath resolves the name inside the app's private files directory.
    File currentFile = getFileStreamPath(fileName);

    String path = currentFile.getAbsolutePath();

    if (currentFile.exists()) {
      // The delete runs asynchronously and its outcome is not looked at; the name is flagged not
      // found whether or not the file goes away.
      new FileDeleteTask(new FileDeleteTask.Listener() {
        @Override
        public void onFinished(boolean success) {
        }
      }).execute(path);
    }

    // With this flag set, mergeCache skips this name on later calls.
    markNotFound(this, fileName);

    if (null != fileName && fileName.length() > 0)
      if (null != audioCacheMaps)
        audioCacheMaps.remove(fileName);

    return true;
  }

  private void saveFile(String fileName) {
    startSave(fileName, cacheMap);
  }

  /**
   * Stores the flag in private preferences named after this class, under "notfound_" plus the
   * name; apply writes them in the background. mergeCache reads the same key.
   */
  private static void markNotFound(Context context, String fileName) {
    if (null == fileName || fileName.length() <= 0) return;

    SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
    if (null == preferences) return;

    SharedPreferences.Editor editor = preferences.edit();
    if (null == editor) return;

    editor.putBoolean("notfound_" + fileName, true);
    editor.apply();
  }

  public final boolean isCached(String fileName) {
    if (null == cacheMap) return false;

    return cacheMap.isCached(fileName);
  }

  /**
   * Switches the current file; fileName must not be null, since its length is read first. With a
   * named current file, that map is registered and saved, then setCurrent adopts fileName's
   * registered map or creates an empty one and starts a loader. Example: current "a", no map for
   * "b": useCache("b") saves "a", makes an empty map for "b" and loads "b". With a map but no
   * current name, setCurrent merges that unnamed map into "b"'s registered map.
   */
  public final void useCache(String fileName) {
    if (fileName.length() <= 0) return;

    if (null != cacheMap) {
      if (fileName.equals(currentFileName)) return;

      if (null != currentFileName && currentFileName.length() > 0) {
        /* When done with currentFileName, save it and then load fileName. */
        putCache(currentFileName, cacheMap);
        saveFile(currentFileName);
      } else {
        /* We're done with no cache, so we can start loading fileName without saving. */
        setCurrent(fileName, true);
        return;
      }
    }

    setCurrent(fileName, false);
  }

  /**
   * Starts the loader service for one file; the result comes back as a LOADED, FILE_NOT_FOUND,
   * CANCELLED or ERROR broadcast handled by AudioCacheLoaderReceiver.
   */
  final void loadFile(String fileName) {
    if (null == fileName || fileName.length() <= 0) return;
    if (fileName.equals(loaderFileName)) return;

    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME", fileName);
    loaderFileName = fileName;
    startService(intent);

    if (fileName.equals(pendingFileName))
      pendingFileName = "";
  }

  /**
   * With no registered map, creates an empty one, registers it and starts a loader. When LOADED
   * arrives for the current file the loader receiver calls this again with loadIfNeeded true; if
   * the map then registered under the name differs from cacheMap, merge is called on it with
   * cacheMap before it is adopted.
   */
  private void setCurrent(String fileName, boolean loadIfNeeded) {
    AudioCacheMap fileCacheMap = getCache(fileName);

    if (null == fileCacheMap) {
      cacheMap = new AudioCacheMap(mapCallback);
      cacheMap.statusListener = statusListener;
      putCache(fileName, cacheMap);

      loadFile(fileName);
    } else {
      fileCacheMap.deleteListener = mapCallback;
      fileCacheMap.statusListener = statusListener;

      if (loadIfNeeded && null != cacheMap && fileCacheMap != cacheMap)
        fileCacheMap.merge(cacheMap);

      cacheMap = fileCacheMap;
    }

    // Set after either branch, so currentFileName and cacheMap change together.
    currentFileName = fileName;
  }

  /**
   * Skips an empty name, a null map, or a name whose save is already running. The map is
   * registered before the saver starts; ContextCompat starts it as a foreground service on API 26
   * and up and as a plain service below.
   */
  private void startSave(String fileName, AudioCacheMap saveTheMap) {
    if (null == fileName || fileName.length() <= 0) return;
    if (null == saveTheMap) return;
    if (fileName.equals(saverFileName)) return;

    Intent intent = new Intent(this, AudioCacheSaver.class);
    putCache(fileName, saveTheMap);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME", fileName);
    saverFileName = fileName;
    android.support.v4.content.ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Called when the download count drains and from onDestroy. startSave ignores an empty current
   * name, so nothing is saved before a file is chosen.
   */
  private void saveIfChanged() {
    if (hasChanged()) {
      long now = System.currentTimeMillis();
      startSave(currentFileName, cacheMap);
    }
  }

  /**
   * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast with a localized
   * message naming the path.
   */
  private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleted(String originalUri, String destinationPath, boolean success) {
      if (success) {
        sendDeleted(originalUri, destinationPath);
      } else {
        sendErrorMessage(originalUri, getString(R.string.unable_to_delete_file, destinationPath));
      }
    }
  };

  /**
   * This and the CacheBinding methods below forward to the current map and fall back to a neutral
   * value when there is none: CacheItem.empty(), false, or an empty path.
   */
  public final void setIntValue(String uri, int value) {
    if (null != cacheMap) cacheMap.setIntValue(uri, value);
  }

  @Override
  public final void setState(String uri, CacheItem.CacheState state) {
    if (null != cacheMap) cacheMap.setState(uri, state);
  }

  @Override
  public final void setCached(String uri, boolean cached) {
    if (null != cacheMap) cacheMap.setCached(uri, cached);
  }

  @Override
  public final CacheItem getItem(String uri) {
    if (null != cacheMap) return cacheMap.getItem(uri);
    else return CacheItem.empty();
  }

  @Override
  public final boolean contains(String uri) {
    if (null != cacheMap) return cacheMap.contains(uri);
    else return false;
  }

  @Override
  public final String getPath(String originalUri) {
    if (null != cacheMap) return cacheMap.getPath(originalUri);
    else return "";
  }

  /**
   * Optional second receiver of each status change, called after the broadcast is sent.
   */
  private CacheBinding.Listener listener;

  /**
   * Every status change marks the map changed, so the next saveIfChanged writes it, and broadcasts
   * STATUS_CHANGE with the state's enum name and the path.
   */
  private CacheBinding.Listener statusListener = new CacheBinding.Listener() {
    @Override
    public void onStatusChanged(String path, CacheItem.CacheState state) {
      markChanged();

      Intent intent = new Intent();
      intent.setAction("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.STATUS", state.name());
      intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FILE", path);

    localBroadcastManager.sendBroadcast(intent);

      if (null != listener)
        listener.onStatusChanged(path, state);
    }
  };

  /**
   * A URI already pending returns true without being counted again. Otherwise the count rises and
   * the service enters the foreground before any check, so each outcome releases it: an existing
   * cached file gets READY, an ALREADY_IN_CACHE broadcast and finishOne; a started download is
   * released later by a receiver; any other case calls finishOne and returns false. Example: two
   * different URIs raise the count to 2; the first DOWNLOADED brings it to 1, the second to 0,
   * which saves and leaves the foreground.
   */
  @Override
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, android.app.PendingIntent onSuccessIntent) {
    if (isPending(fromUri)) {
      return true;
    }

    Notification notification =
      notificationBuilder()
        .setContentText("")
        .build();
    ++activeDownloads;

    // Uses the same notification id as the progress updates, so they replace this notification
    // instead of adding another.
    startForeground(R.id.audio_download_notification, notification);

    if (null != cacheMap && null != fromUri && fromUri.length() > 0) {
      if (!overwrite) {
        // A cached entry whose file no longer exists falls through to a fresh download.
        if (cacheMap.isCached(fromUri)) {
          String toPath = cacheMap.getPath(fromUri);
          File file = new File(toPath);

          if (file.exists()) {
            cacheMap.setState(fromUri, CacheItem.CacheState.READY);

            Intent intent = new Intent();
            intent.setAction("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", fromUri);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TO_PATH", toPath);

            localBroadcastManager.sendBroadcast(intent);
            finishOne();
            return true;
          }
        }
      }

      if (CacheSettings.isAvailable()) {
        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

        File directory = new File(cacheMap.getDirectory());
        // The result of mkdirs is not read; it returns false when the directory already exists.
        directory.mkdirs();

        // A new destination path is assigned and stored in the map, and the intent below reads it
        // back from the map.
        String toPath = cacheMap.newPath(fromUri);

        cacheMap.setPath(fromUri, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TO_PATH", cacheMap.getPath(fromUri));
        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", autoplay);
        // The current file name travels with the download, so the receiver can tell whether its
        // result belongs to the map that was current when it started.
        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != onSuccessIntent)
          downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", onSuccessIntent);
        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.OVERWRITE", false);

        // List given to the downloader under the unacceptable types extra; it holds only
        // text/html.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.jalvomex.nadadering.mobilelegends.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Started as well as bound, so that it outlives the screens that unbind while the download
        // runs, and still records its result.
        startService(new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.START", null, this, AudioCacheService.class));
        startService(downloadIntent);

        // Added after the services start; a repeat call for this URI now returns at the pending
        // check.
        addPending(fromUri);

        return true;
      }
    }

    finishOne();
    return false;
  }

  /**
   * Downloads with no overwrite, no autoplay and no success intent.
   */
  public final boolean queueDownload(String fromUri) {
    return download(fromUri, false, false, null);
  }

  /**
   * Returns true whenever the URI is cached, even while the file delete is still running or when
   * the stored path is empty; the actual result arrives later as a DELETED or ERROR broadcast.
   * Returns false when there is no map, no URI, the cache settings are unavailable, or the URI is
   * not cached.
   */
  public final boolean deleteFromCache(String fromUri) {
    if (null == cacheMap) return false;
    if (null == fromUri || fromUri.length() <= 0) return false;

    if (CacheSettings.isAvailable()) {
      if (cacheMap.isCached(fromUri)) {
        final String toPath = cacheMap.getPath(fromUri);

        if (null != toPath && toPath.length() > 0) {
          File toFile = new File(toPath);
          if (toFile.exists()) {
            /* Attempt to delete the file. */
            new FileDeleteTask(new FileDeleteTask.Listener() {
              @Override
              public void onFinished(boolean deleted) {
                if (deleted) {
                  /* Mark it as no longer cached in the map. */
                  cacheMap.setCached(fromUri, false);
                  cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                  sendDeleted(fromUri, toPath);
                } else {
                  sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
              }
            }).execute(toPath);
            return true;
          } else {
            /* File didn't exist, so update the map to reflect that. */
            cacheMap.setCached(fromUri, false);
            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
          }
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Only QUEUED or DOWNLOADING entries are cancelled. The downloader is asked to stop, and the
   * state change arrives later through its CANCELLED broadcast.
   */
  public final void cancelDownload(String fromUri) {
    if (null != cacheMap && null != fromUri && fromUri.length() > 0) {
      CacheItem.CacheState state =
        cacheMap.getState(fromUri);

      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * fileName must not be null. Names flagged not found, and the current file, are skipped.
   * Otherwise a loader starts in merge mode: its LOADED leads to mergeAndDelete and its
   * FILE_NOT_FOUND flags the name. loaderFileName is not set, so merge loads are not deduplicated
   * and do not block loadFile.
   */
  public final void mergeCache(String fileName) {
    if (fileName.length() <= 0) return;

    boolean notFound = false;

    if (fileName.length() > 0) {
      SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
      if (null != preferences) {
        notFound = preferences.getBoolean("notfound_" + fileName, false);
      }
    }

    if (!notFound) {
      if (!fileName.equals(currentFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME", fileName);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * Generic ERROR broadcast with an empty FILE and no message text.
   */
  final void sendError() {
    Intent intent = new Intent();
    intent.setAction("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FILE", "");

    localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * ERROR broadcast carrying a message and the path or URI it concerns.
    */
   final void sendErrorMessage(String path, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FILE", path);

    localBroadcastManager.sendBroadcast(intent);
   }

  final void sendDeleted(String originalUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", originalUri);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TO_PATH", toPath);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Listeners get the cache file name in the FILENAME extra.
   */
  final void sendLoaded(String path) {
    Intent intent = new Intent();
    intent.setAction("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME", path);

    localBroadcastManager.sendBroadcast(intent);
  }

  final void sendCancelled(String path) {
    Intent intent = new Intent();
    intent.setAction("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME", path);

    localBroadcastManager.sendBroadcast(intent);
  }

  final void sendDownloaded(String originalUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", originalUri);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TO_PATH", toPath);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * False for a null URI or while no download is pending.
   */
  final boolean isPending(String uri) {
    if (null == pendingUrls) return false;
    if (null == uri) return false;

    return pendingUrls.contains(uri);
  }

  /**
   * The channel id matches the channel created in onCreate for API 26 and up. The notification is
   * ongoing and alerts only once, so progress updates do not sound again.
   */
  private NotificationCompat.Builder notificationBuilder() {
    if (null == notificationBuilder) {
      notificationBuilder =
        new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * The set is created on first use and holds only URIs this service counted or saw reported as
   * downloading.
   */
  private void addPending(String uri) {
    if (null == pendingUrls)
      pendingUrls = new android.support.v4.util.ArraySet<>();

    pendingUrls.add(uri);
  }

  private void removePending(String uri) {
    if (null == pendingUrls) return;

    pendingUrls.remove(uri);

    if (pendingUrls.isEmpty())
      pendingUrls = null;
  }

  /**
   * Keeps the text after the last '/', and looks for '\' only when there is no '/'. Examples:
   * "/data/x/song.mp3" gives "song.mp3", "a\b.ogg" gives "b.ogg", "c.mp3" stays "c.mp3", and null
   * gives "".
   */
  private static String fileNameOf(String path) {
    if (null == path) return "";

    int offset = path.lastIndexOf('/');
    if (offset < 0) offset = path.lastIndexOf('\\');

    if (offset >= 0)
      path = path.substring(offset + 1);

    return path;
  }

  /**
   * Handles downloader broadcasts. Each action updates the current map only when the download was
   * started under the current file or the map holds the URI; finished downloads also release the
   * count taken by download.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String audioCacheFileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.AUDIO_CACHE_FILENAME");

      // True when the download was started while this same file was current.
      boolean isCurrent = (null != audioCacheFileName && audioCacheFileName.equals(currentFileName));

      if ("com.jalvomex.nadadering.mobilelegends.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI");
        if (null != fromUri && fromUri.length() > 0)
          if (isCurrent || cacheMap.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.TO_PATH");

            /* We aren't done, but at least we are alive and working. */
            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
            // Re-adds the URI so that isPending holds for it when its finishing broadcast arrives.
            addPending(fromUri);

            sendDownloading(fromUri, toPath);
          }
      }

      if ("com.jalvomex.nadadering.mobilelegends.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI");
        if (null != fromUri && fromUri.length() > 0) {
          if (isCurrent || cacheMap.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.TO_PATH");

            // Both calls go through the map's status listener, which marks the map changed for the
            // next save.
            cacheMap.setCached(fromUri, true);
            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);

            if (autoplay) {
              // The caller's success intent is sent; a CanceledException, thrown when that intent
              // was cancelled, is ignored.
              PendingIntent onSuccessIntent = intent.getParcelableExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT");
              if (null != onSuccessIntent) {
                try {
                  onSuccessIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            // Read before removePending, which would otherwise make isPending false.
            boolean completed = isCurrent || isPending(fromUri);

            removePending(fromUri);

            sendDownloaded(fromUri, toPath);

            if (completed) {
              finishOne();
            }
          }

          // A download started under another cache file is handed to the updater, whose broadcasts
          // then release the count. When the current map also holds the URI, the pending entry is
          // already removed above, so the updater's SAVED only re-sends DOWNLOADED without calling
          // finishOne.
          if (!isCurrent) {
            String toPath = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.TO_PATH");

            startUpdate(audioCacheFileName, fromUri, toPath, intent);
          }

        }
      }

      // Byte counts default to 0 when absent and are cast to int for setProgress, which takes the
      // maximum first and the current value second.
      if ("com.jalvomex.nadadering.mobilelegends.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI");
        if (null != fromUri && fromUri.length() > 0) {
          if (isCurrent || cacheMap.contains(fromUri)) {
            long progressBytes = intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.TO_PATH");
            String text = "";

            if (null != toPath)
              text = fileNameOf(toPath);

            Notification notification =
              notificationBuilder()
                .setContentText(text)
                .setProgress((int)totalBytes, (int)progressBytes, false)
                .build();
            // Same id as the foreground notification, so this updates it in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      // Marks the entry CANCELLED and releases the count when the download was counted here.
      if ("com.jalvomex.nadadering.mobilelegends.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI");
        if (null != fromUri && fromUri.length() > 0) {
          if (isCurrent || cacheMap.contains(fromUri)) {
            cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

            boolean completed = isCurrent || isPending(fromUri);

            if (completed) {
              removePending(fromUri);
              finishOne();
            }
          } else if (isPending(fromUri)) {
            // Started under another cache file that the current map doesn't hold: no updater
            // reports this one, so it ends here.
            removePending(fromUri);
            finishOne();
          }
        }
      }

      // Marks the entry ERROR and sends the downloader's message when it has one, the generic
      // error otherwise, then releases the count.
      if ("com.jalvomex.nadadering.mobilelegends.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI");
        if (null != fromUri && fromUri.length() > 0) {
          if (isCurrent || cacheMap.contains(fromUri)) {
            cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

            String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
            if (null != errorMessage && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE", errorMessage);
              localBroadcastManager.sendBroadcast(errorIntent);
            } else {
              sendError();
            }

            boolean completed = isCurrent || isPending(fromUri);

            if (completed) {
              removePending(fromUri);
              finishOne();
            }
          } else if (isPending(fromUri)) {
            // Started under another cache file that the current map doesn't hold: no updater
            // reports this one, so it ends here.
            removePending(fromUri);
            finishOne();
          }
        }
      }
    }
  }

  /**
   * Does nothing when any argument is empty. All extras of the downloader broadcast are copied
   * first, including autoplay and its intent, then the file name, key and path are set, overriding
   * any copied values under those keys. The updater receiver reads the same autoplay keys from its
   * SAVED broadcast.
   */
  private void startUpdate(String audioCacheFileName, String originalUri, String savedPath, Intent files) {
    if (null == audioCacheFileName || audioCacheFileName.isEmpty()) return;
    if (null == originalUri || originalUri.isEmpty()) return;
    if (null == savedPath || savedPath.isEmpty()) return;

    android.content.Intent intent = new Intent(
      "com.jalvomex.nadadering.mobilelegends.AudioCacheUpdater.action.SET_DOWNLOADED",
      null, getApplicationContext(), AudioCacheUpdater.class
    );

    if (null != files)
      intent.putExtras(files.getExtras());

    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.KEY", originalUri);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PATH", savedPath);

    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
  }

  /**
   * Accepts only broadcasts for the file being saved. Each outcome clears saverFileName so the
   * next save can start, then starts loading any file that waited for it.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.jalvomex.nadadering.mobilelegends.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME");
        if (null != fileName && fileName.equals(saverFileName)) {
          // Only SAVED marks the map saved; after CANCELLED or ERROR hasChanged stays true, so the
          // next saveIfChanged tries again.
          markSaved();
          sendSaved(fileName);

          saverFileName = "";

          if (null != pendingFileName && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
        return;
      }

      if ("com.jalvomex.nadadering.mobilelegends.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME");
        if (null != fileName && fileName.equals(saverFileName)) {
          sendCancelled(fileName);

          saverFileName = "";

          if (null != pendingFileName && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
        return;
      }

      if ("com.jalvomex.nadadering.mobilelegends.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME");
        if (null != fileName && fileName.equals(saverFileName)) {
          sendError();

          saverFileName = "";

          if (null != pendingFileName && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }

    void sendSaved(String path) {
      Intent intent = new Intent();
      intent.setAction("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME", path);
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * At zero, the count is clamped, the map is saved if it changed, and the foreground notification
   * is removed. Example: from 1 it goes to 0 and saves; from 0 it would reach -1 and is reset to
   * 0, so extra finish reports cannot push it below zero.
   */
  private void finishOne() {
    --activeDownloads;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  private void sendDownloading(String originalUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.jalvomex.nadadering.mobilelegends.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", originalUri);
    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Handles results for downloads recorded into a cache file that was not current; the KEY extra
   * holds the original URI.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.jalvomex.nadadering.mobilelegends.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String originalUri = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.KEY");
        if (null != originalUri && originalUri.length() > 0) {
          String toPath = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.PATH");

          boolean autoplay = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);

          if (autoplay) {
            PendingIntent onSuccessIntent = intent.getParcelableExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT");
            if (null != onSuccessIntent) {
              try {
                onSuccessIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }

          // Only still-pending URIs release the count. DOWNLOADED is broadcast in both cases, with
          // the path the updater reports.
          boolean completed = isPending(originalUri);

          if (completed) {
            removePending(originalUri);
            sendDownloaded(originalUri, toPath);
            finishOne();
          } else {
            sendDownloaded(originalUri, toPath);
          }
        }
        return;
      }

      if ("com.jalvomex.nadadering.mobilelegends.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.KEY");
        if (null != key && key.length() > 0) {
          boolean completed = isPending(key);

          if (completed) {
            removePending(key);
            finishOne();
          }
        }

        return;
      }

      if ("com.jalvomex.nadadering.mobilelegends.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.KEY");
        if (null != key && key.length() > 0) {
          boolean completed = isPending(key);

          if (completed) {
            removePending(key);
            finishOne();
          }
        }
      }
    }
  }

  /**
   * LOADED in merge mode goes to mergeAndDelete, and on success marks the map changed so the
   * merged result is saved. LOADED in normal mode is accepted only for the current file; a name
   * that stopped being current while loading is ignored.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.jalvomex.nadadering.mobilelegends.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME");
        if (null != fileName && fileName.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.extra.MERGE_AND_DELETE", false);

          if (mergeAndDelete) {
            if (mergeAndDelete(fileName)) {
              markChanged();
              sendLoaded(fileName);
            }
          } else {
            if (fileName.equals(currentFileName)) {
              setCurrent(fileName, true);

              if (fileName.equals(pendingFileName))
                pendingFileName = "";

              // Marking the map changed makes the next saveIfChanged write the adopted map.
              markChanged();

              sendLoaded(fileName);

              loaderFileName = "";
            }
          }
        }
        return;
      }

      // Accepted only for the file loadFile started, which is then free to load again.
      if ("com.jalvomex.nadadering.mobilelegends.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME");
        if (null != fileName && fileName.equals(loaderFileName)) {
          sendCancelled(fileName);
          loaderFileName = "";
        }
        return;
      }

      // In merge mode the name is flagged so mergeCache skips it later; a normal load of the
      // tracked file reports a generic error instead.
      if ("com.jalvomex.nadadering.mobilelegends.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.extra.MERGE_AND_DELETE", false);

        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if (null != fileName && fileName.equals(loaderFileName)) {
            sendError();
            loaderFileName = "";
          }
        }

        return;
      }

      // Errors from merge-mode loads are dropped without a broadcast.
      if ("com.jalvomex.nadadering.mobilelegends.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.extra.MERGE_AND_DELETE", false);

        if (!mergeAndDelete) {
          if (null != fileName && fileName.equals(loaderFileName)) {
            sendError();
            loaderFileName = "";
          }
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A new binder is returned for each bind, wrapping this service.
    return new ServiceBinder<>(this);
  }

  /**
   * Sets up the broadcast manager, points the shared cache directory at audio_cache under the
   * app's files directory, creates the notification channel, starts an empty map and registers the
   * four receivers.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    // Channels exist from API 26, and notifications there need one; this one has low importance,
    // is hidden on the lock screen and shows no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = null;


      channel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    // A fresh instance has no map, and the EMPTY instance is also replaced, so the status listener
    // is never attached to it.
    if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapCallback);
    }

    cacheMap.statusListener = statusListener;

    if (null == downloaderReceiver) {
      IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (null != downloaderReceiver)
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    }

    if (null == saverReceiver) {
      IntentFilter savedIntentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.AudioCacheSaver.broadcast.SAVED");
      savedIntentFilter.addAction("com.jalvomex.nadadering.mobilelegends.AudioCacheSaver.broadcast.CANCELLED");
      savedIntentFilter.addAction("com.jalvomex.nadadering.mobilelegends.AudioCacheSaver.broadcast.ERROR");
      savedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (null != saverReceiver) {
        localBroadcastManager.registerReceiver(saverReceiver, savedIntentFilter);
        // Starting empty keeps the first startSave from being refused.
        saverFileName = "";
      }
    }

    if (null == loaderReceiver) {
      IntentFilter loaderIntentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.AudioCacheLoader.broadcast.LOADED");
      loaderIntentFilter.addAction("com.jalvomex.nadadering.mobilelegends.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderIntentFilter.addAction("com.jalvomex.nadadering.mobilelegends.AudioCacheLoader.broadcast.CANCELLED");
      loaderIntentFilter.addAction("com.jalvomex.nadadering.mobilelegends.AudioCacheLoader.broadcast.ERROR");
      loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (null != loaderReceiver) {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
        // Starting empty keeps the first loadFile from being refused.
        loaderFileName = "";
      }
    }

    if (null == updaterReceiver) {
      IntentFilter updaterIntentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.AudioCacheUpdater.broadcast.SAVED");
      updaterIntentFilter.addAction("com.jalvomex.nadadering.mobilelegends.AudioCacheUpdater.broadcast.CANCELLED");
      updaterIntentFilter.addAction("com.jalvomex.nadadering.mobilelegends.AudioCacheUpdater.broadcast.ERROR");
      updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (null != updaterReceiver) {
        localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
      }
    }
  }

  /**
   * Receivers are unregistered first, so no broadcast arrives during teardown. The listeners are
   * then detached from the map, which may still be held in the static registry, so it stops
   * calling this destroyed service.
   */
  @Override
  public void onDestroy() {
    if (null != downloaderReceiver) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (null != saverReceiver) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saverFileName = "";
    }

    if (null != loaderReceiver) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loaderFileName = "";
    }

    if (null != updaterReceiver) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // The save starts, but its SAVED broadcast can no longer reach this instance, since the saver
    // receiver is already unregistered.
    saveIfChanged();

    if (null != cacheMap) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }

    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the intent's action. START_NOT_STICKY means the system does not restart the
    // service after killing its process.
    String action = intent.getAction();

    // Sent by download, so that the running downloads keep the service started even after every
    // client unbinds.
    if (action.equals("com.jalvomex.nadadering.mobilelegends.AudioCache.action.START")) {
      /* Starting the service is all this action does. */
    } else if (action.equals("com.jalvomex.nadadering.mobilelegends.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME");
      // An empty name falls back to the current file; if that is empty too, startSave ignores the
      // request.
      if (null == fileName || fileName.length() == 0) {
        if (null != currentFileName && currentFileName.length() > 0)
          fileName = currentFileName;
      }

      // With ONLY_IF_CHANGED set, the save happens only when there are unsaved changes; without it
      // the save always starts.
      boolean requireChanged = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.extra.ONLY_IF_CHANGED", false);
      if (!requireChanged || hasChanged())
        saveFile(fileName);
    } else if (action.equals("com.jalvomex.nadadering.mobilelegends.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FILENAME");
      // Same fallback as saving; loadFile then drops empty names and names already loading.
      if (null == fileName || fileName.length() == 0) {
        if (null != currentFileName && currentFileName.length() > 0)
          fileName = currentFileName;
      }

      loadFile(fileName);
    } else if (action.equals("com.jalvomex.nadadering.mobilelegends.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD")) {
      // Extras map straight onto download's parameters; the success intent may be absent and stay
      // null.
      String fromUri = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
      android.app.PendingIntent onSuccessIntent = intent.getParcelableExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT");

      download(fromUri, overwrite, autoplay, onSuccessIntent);
    } else if (action.equals("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI");
      deleteFromCache(fromUri);
    }

    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {

    // Returning true makes the system call onRebind when a client binds again after every client
    // unbound.
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
}
