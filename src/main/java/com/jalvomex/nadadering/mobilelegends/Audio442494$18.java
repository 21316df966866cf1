/*
 * Runnable that removes dialog 3, clears the pending task and item, and shows dialog 2 using only
 * the captured track's title and description, with artist, album, year and shoutcast blank.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442494$18
  implements Runnable
{
  final Audio442494 owner;
  final AudioItem track;
  
  Audio442494$18(Audio442494 owner, AudioItem track)
  {
    this.owner = owner;
    this.track = track;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null; this.owner.pendingItem = null;
    this.owner.stopBlink();
    this.owner.trackInfoTitle = this.track.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
