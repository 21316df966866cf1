/*
 * Passes a metadata download's outcome to the Audio442484 instance: a result shows track info for
 * the stored item, and an error with code -3 or -1 stores the returned html.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442484$16
  implements MetadataFetchTask.DownloadListener
{
  final Audio442484 audio;
  final AudioItem item;

  Audio442484$16(Audio442484 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Any other error code returns and leaves lastBadHtml as it was.
    if ((code != -3) && (code != -1))
      return;
    this.audio.lastBadHtml = html;
  }
}
