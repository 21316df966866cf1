/*
 * Shows track info for an item without looked-up data: dialog 3 is removed, the task and pending
 * item cleared, title and description taken from the item with every other field empty, then
 * dialog 2 shown. Unlike the callback path, resetBlink runs before the fields are filled.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442219$18 implements Runnable {
    final /* synthetic */ Audio442219 screen;
    final /* synthetic */ AudioItem item;

    Audio442219$18(Audio442219 audio442219, AudioItem audioItem) {
        this.screen = audio442219;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        this.screen.trackInfoTask = null;
        this.screen.pendingItem = null;
        this.screen.resetBlink();
        this.screen.trackInfoTitle = this.item.title;
        this.screen.trackInfoArtist = "";
        this.screen.trackInfoAlbum = "";
        this.screen.trackInfoYear = "";
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.item.description;
        this.screen.trackInfoScrollY = 0;
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(2);
    }
}
