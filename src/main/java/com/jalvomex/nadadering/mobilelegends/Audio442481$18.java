/*
 * Runnable that removes dialog 3 and shows dialog 2 with the item's title and description while
 * artist, album, year and shoutcast are blanked, as $17 does when no track info arrives.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442481$18 implements Runnable {
    final Audio442481 outer;
    final AudioItem item;

    Audio442481$18(Audio442481 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.currentTask = null;
        outer.pendingItem = null;
        outer.stopBlink();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scroll is reset so the info opens at its top, and all fields are set before
        // showDialog(2).
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
