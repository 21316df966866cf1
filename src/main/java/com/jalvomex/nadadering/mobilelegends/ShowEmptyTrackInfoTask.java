/*
 * Fills the owner's track-info fields from the item's title and description alone, blanking
 * artist, album, year and shoutcast. It clears the owner's current task and pending item, then
 * replaces dialog 3 with dialog 2. Being a Runnable, it can be posted by the owner to run on
 * whichever thread it chooses.
 */
package com.jalvomex.nadadering.mobilelegends;

final class ShowEmptyTrackInfoTask
implements Runnable {
    
    final Audio442483 owner;
    final AudioItem item;

    ShowEmptyTrackInfoTask(Audio442483 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetBlink();
        this.owner.currentTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
