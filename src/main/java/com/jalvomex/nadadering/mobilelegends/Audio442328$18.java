/*
 * Runnable that shows dialog 2 for one item without fetched metadata: it removes dialog 3, clears
 * the pending task, and fills only the title and description, leaving the other track fields
 * empty.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442328$18 implements Runnable {
    final Audio442328 screen;
    final AudioItem val$item;

    Audio442328$18(Audio442328 audio442328, AudioItem audioItem) {
        this.screen = audio442328;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        this.screen.metadataTask = null;
        this.screen.pendingTrackItem = null;
        this.screen.stopTitleBlink();
        this.screen.trackInfoTitle = this.val$item.title;
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.val$item.description;
        // All fields are set before showDialog, so the dialog opens with this item's values,
        // scrolled to the top.
        this.screen.trackInfoScrollY = 0;
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(2);
    }
}
