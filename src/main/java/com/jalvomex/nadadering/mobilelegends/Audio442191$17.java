/*
 * Handles a track-info result for one item: it closes dialog 3, clears the owner's pending task
 * and item, copies the item's title and description plus any artist, album and year into the
 * owner's fields, then shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442191$17 implements TrackInfoCallback {
  final Audio442191 owner;
  final AudioItem item;

  Audio442191$17(Audio442191 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.stopBlinking();
    owner.showDialog(2);
  }
}
