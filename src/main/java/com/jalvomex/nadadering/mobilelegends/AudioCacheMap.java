package com.jalvomex.nadadering.mobilelegends;

/**
 * The cache's record of each URL: its state, whether it is downloaded, and its file.
 */
public class AudioCacheMap {
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** Told of deletions the map makes itself. */
  public interface DeleteListener {
    void onDeleted(String originalUri, String destinationPath, boolean success);
  }

  public DeleteListener deleteListener;
  public CacheBinding.Listener statusListener;

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  public void merge(AudioCacheMap other) { throw new UnsupportedOperationException("TODO(cache)"); }

  public boolean isCached(String uri) { throw new UnsupportedOperationException("TODO(cache)"); }

  public boolean contains(String uri) { throw new UnsupportedOperationException("TODO(cache)"); }

  public CacheItem getItem(String uri) { throw new UnsupportedOperationException("TODO(cache)"); }

  public String getPath(String uri) { throw new UnsupportedOperationException("TODO(cache)"); }

  public void setPath(String uri, String path) { throw new UnsupportedOperationException("TODO(cache)"); }

  public String newPath(String uri) { throw new UnsupportedOperationException("TODO(cache)"); }

  public String getDirectory() { throw new UnsupportedOperationException("TODO(cache)"); }

  public CacheItem.CacheState getState(String uri) { throw new UnsupportedOperationException("TODO(cache)"); }

  public void setState(String uri, CacheItem.CacheState state) { throw new UnsupportedOperationException("TODO(cache)"); }

  public void setCached(String uri, boolean cached) { throw new UnsupportedOperationException("TODO(cache)"); }

  public void setIntValue(String uri, int value) { throw new UnsupportedOperationException("TODO(cache)"); }
}
