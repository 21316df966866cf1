/*
 * Listener for one track's metadata download: a result goes with the captured track to the owner's
 * showTrackInfo, and error HTML is kept only for codes -3 and -1.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442494$16 implements MetadataFetchTask.DownloadListener
{
  final Audio442494 owner;
  final AudioItem track;
  
  Audio442494$16(Audio442494 owner, AudioItem track)
  {
    this.owner = owner;
    this.track = track;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    if (errorCode != -3 && errorCode != -1)
    {
      return;
    }
    this.owner.lastBadHtml = html;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.owner.showTrackInfo(this.track, metadata);
  }
}
