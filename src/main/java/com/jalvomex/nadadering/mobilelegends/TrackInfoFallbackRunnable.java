/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3 and clearing
 * the owner's pending task and item. Unlike TrackInfoDialogCallback, it starts blinking instead of
 * stopping it, blanks the other fields and resets the scroll position to 0.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio442495 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable (Audio442495 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.startBlinking();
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
