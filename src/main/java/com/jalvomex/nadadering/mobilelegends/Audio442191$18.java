package com.jalvomex.nadadering.mobilelegends;

final class Audio442191$18 implements Runnable {
  final Audio442191 owner;
  final AudioItem item;

  Audio442191$18(Audio442191 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows dialog 2 with only the item's title and description, all other fields blank, after
   * removing dialog 3.
   */
  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio442191.access$5300(owner);
    Audio442191.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio442191.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
