/*
 * A Runnable that closes dialog 3, clears the owner's pending track-info request, stops blinking,
 * and fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank before showing dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class EmptyTrackInfoTask implements Runnable {
  private final Audio442198 owner;
  private final AudioItem item;

  EmptyTrackInfoTask(final Audio442198 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);

    owner.pendingTask = null;
    owner.pendingItem = null;
    // Unlike TrackInfoLoadedListener, the blinking stops here before the trackInfo fields are
    // filled.
    owner.stopBlinking();

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Resets the scroll so the new dialog opens at its top.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;

    owner.showDialog(2);
  }
}
