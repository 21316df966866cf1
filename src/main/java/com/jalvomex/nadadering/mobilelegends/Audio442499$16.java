/*
 * Forwards metadata-fetch results for one item to the owning Audio442499: it shows track info on
 * success and keeps the raw response as lastBadHtml only for error codes -3 and -1.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442499$16
  implements MetadataFetchTask.DownloadListener
{
  final Audio442499 outer;
  final AudioItem item;

  Audio442499$16(Audio442499 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String response, int code)
  {
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = response;
  }
}
