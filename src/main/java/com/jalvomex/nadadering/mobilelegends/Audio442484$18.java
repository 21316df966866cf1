/*
 * Shows dialog 2 for an item with only its title and description, after removing dialog 3 and
 * clearing the pending lookup.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442484$18
  implements Runnable
{
  final Audio442484 audio;
  final AudioItem item;

  Audio442484$18(Audio442484 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.currentTask = null; this.audio.pendingTrackInfoItem = null;
    this.audio.resetTitleBlink();
    this.audio.trackInfoTitle = this.item.title;
    // Every other field is blanked so nothing from an earlier item appears.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
