/*
 * Finishes a pending track-info request for one item by removing dialog 3 and clearing the outer's
 * current task and pending item. It then copies the title and description from the item and the
 * artist, album and year from the result, and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442499$17
  implements TrackInfoCallback
{
  final Audio442499 outer;
  final AudioItem item;

  Audio442499$17(Audio442499 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.currentTask = null;
    this.outer.pendingTrackInfoItem = null;
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result still opens the dialog, with these fields blanked rather than left over from
      // an earlier track.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // All fields are set before the scroll reset and showDialog(), so the dialog shows this item.
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showPlayingControls();
    this.outer.showDialog(2);
  }
}
