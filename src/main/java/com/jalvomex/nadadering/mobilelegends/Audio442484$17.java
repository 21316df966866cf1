/*
 * Receives track info for one item, clears dialog 3 and the pending-lookup state on Audio442484,
 * fills its track-info fields, then opens dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442484$17
  implements TrackInfoCallback
{
  final Audio442484 audio;
  final AudioItem item;

  Audio442484$17(Audio442484 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.currentTask = null; this.audio.pendingTrackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than left over from an earlier item.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Scroll starts at the top for each newly shown item.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.resetTitleBlink();
    this.audio.showDialog(2);
  }
}
