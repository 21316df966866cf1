package com.jalvomex.nadadering.mobilelegends;

/** Callback triggered by the metadata task. */
final class Audio442490$16 implements MetadataTask.ResultListener {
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
   * @see com.jalvomex.nadadering.mobilelegends.MetadataTask.ResultListener#get(java.lang.String, int)
   */
  @Override
  public final void get(String url, int resultCode) {
	  // Only these two result codes record the URL as the last failure; other codes leave it
	  // unchanged.
	  if ((resultCode == (-3)) || (resultCode == (-1))) {
		  activity.lastFailedHtml = url;
	  } // end if
  } // end get()

  /* (non-Javadoc)
   * @see com.jalvomex.nadadering.mobilelegends.MetadataTask.ResultListener#get(com.jalvomex.nadadering.mobilelegends.LoadResult)
   */
  @Override
  public final void get(LoadResult info) {
    // A successful result is passed on together with the captured item.
    Audio442490.showTrackInfo(activity, item, info);
  } // end get()
} // end Audio442490$16{}
