/*
 * Runnable that, for its Audio442215 owner, closes dialog 3, stops the blink, clears the pending
 * task and track item, then fills the track-info fields and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class ShowTrackInfoFallback implements Runnable {

    ShowTrackInfoFallback(final Audio442215 a, AudioItem i) {
        this.owner = a;
        this.item = i;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlink();
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        // Only the title and description come from the item; the other fields are set to empty
        // strings, so no values from an earlier track remain.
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

    private final Audio442215 owner;
    
    private final AudioItem item;
}
