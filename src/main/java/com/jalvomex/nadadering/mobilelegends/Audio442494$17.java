/*
 * Callback that, once track info arrives, removes dialog 3, clears the owner's pending task and
 * item, fills the owner's track-info fields and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442494$17 implements TrackInfoCallback
{
  final Audio442494 owner;
  final AudioItem track;
  
  Audio442494$17(Audio442494 owner, AudioItem track)
  {
    this.owner = owner;
    this.track = track;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null; this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.track.title;
    // A null trackInfo still shows dialog 2, with artist, album and year blank and title and
    // description taken from the captured track.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.stopBlink();
    this.owner.showDialog(2);
  }
}
