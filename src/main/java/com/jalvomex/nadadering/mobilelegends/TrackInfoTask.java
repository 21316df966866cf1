/*
 * Base for cancellable tag lookups, with the reading step they share: readTags points a
 * MediaMetadataRetriever at an asset slice or at a URL, copies artist, album and year, and frees
 * the retriever on every path.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track-info lookup. A screen keeps the running one in one field of this type and cancels it;
 * its result reaches the listener on the main thread, and a cancelled task hands back nothing.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

  /**
   * Reads artist, album and year from a remote file's URL (String) or an asset's
   * AssetFileDescriptor; null when the file has none or can't be read.
   */
  static TrackInfo readTags(Object source) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      if (source instanceof AssetFileDescriptor) {
        AssetFileDescriptor fd = (AssetFileDescriptor) source;
        // Offset and length limit the read to this asset's slice of the underlying file
        // descriptor.
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      } else {
        // Anything that is not an AssetFileDescriptor is cast to String; a wrong type throws
        // ClassCastException, which the catch below turns into null.
        retriever.setDataSource((String) source, new HashMap<String, String>());
      }
      TrackInfo info = new TrackInfo();
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      // An all-null TrackInfo is never returned, so null alone signals that there are no tags.
      return info.artist == null && info.album == null && info.year == null ? null : info;
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // nothing left to free
      }
    }
  }
}
