/*
 * Receives the track info for one item, closes dialog 3 and clears the owner's pending request.
 * Title and description come from the item; artist, album and year come from the info, or are
 * blank when it is null, and shoutcast is always blank. It then resets scroll, marks info as
 * showing, stops blinking and opens dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoLoadedListener implements TrackInfoCallback {
  private final Audio442198 owner;
  private final AudioItem item;

  TrackInfoLoadedListener(final Audio442198 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    owner.removeDialog(3);

    owner.pendingTask = null;
    owner.pendingItem = null;

    owner.trackInfoTitle = item.title;

    // A null info still opens the dialog, with only the item's own title and description filled.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // Show track info dialog with loaded/blank
    // track metadata
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.stopBlinking();

    owner.showDialog(2);
  }
}
