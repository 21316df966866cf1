package com.jalvomex.nadadering.mobilelegends;

/** Callback triggered by the metadata task. */
final class Audio442490$16 implements MetadataFetchTask.DownloadListener {
  /**
   * The item is fixed at construction, so any result applies to that item.
   */
  final Audio442490 activity;
  final AudioItem item;
  Audio442490$16(Audio442490 audio, AudioItem audioItem) {
	activity = audio;
	item = audioItem;
  }

  /* (non-Javadoc)
   * @see com.jalvomex.nadadering.mobilelegends.MetadataFetchTask.DownloadListener#onError(java.lang.String, int)
   */
  @Override
  public final void onError(String url, int resultCode) {
	  // Only these two result codes record the URL as the last failure; other codes leave it
	  // unchanged.
	  if ((resultCode == (-3)) || (resultCode == (-1))) {
		  activity.lastFailedHtml = url;
	  } // end if
  } // end onError()

  /* (non-Javadoc)
   * @see com.jalvomex.nadadering.mobilelegends.MetadataFetchTask.DownloadListener#onResult(com.jalvomex.nadadering.mobilelegends.TrackMetadata)
   */
  @Override
  public final void onResult(TrackMetadata info) {
    // A successful result is passed on together with the captured item.
    activity.showTrackInfo(item, info);
  } // end onResult()
} // end Audio442490$16{}
