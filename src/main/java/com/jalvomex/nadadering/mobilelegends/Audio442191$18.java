/*
 * Closes dialog 3, clears the owner's pending task and item and stops the blinking, then shows
 * dialog 2 with only the item's title and description, blanking every other track-info field and
 * resetting the scroll.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442191$18 implements Runnable {
  final Audio442191 owner;
  final AudioItem item;

  Audio442191$18(Audio442191 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.currentTask = null;
    owner.pendingItem = null;
    owner.stopBlinking();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
