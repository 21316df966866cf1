/*
 * Fallback that closes dialog 3, clears the pending request, and opens dialog 2 showing only the
 * item's title and description, with every other track-info field blanked.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442499$18
  implements Runnable
{
  final Audio442499 outer;
  final AudioItem item;

  Audio442499$18(Audio442499 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.currentTask = null;
    this.outer.pendingTrackInfoItem = null;
    this.outer.showPlayingControls();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
