/*
 * Receives the outcome of a metadata download for one audio item and passes it to the activity
 * that created this listener.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442335$16
  implements MetadataFetchTask.DownloadListener
{
  private final Audio442335 activity;
  private final AudioItem item;
  
  Audio442335$16(Audio442335 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    activity.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only failure codes -3 and -1 keep the returned page
    if (code != -3 && code != -1)
    {
      return;
    }
    // Other codes leave any earlier stored page in place.
    activity.lastBadHtml = html;
  }
}
