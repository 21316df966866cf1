/*
 * Shows track info for an item without any fetched metadata. Title and description come from the
 * item, and the other fields are set to empty strings.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackReadyRunnable implements Runnable {

    final Audio442186 owner;
    final AudioItem item;


    TrackReadyRunnable(Audio442186 owner,
                       AudioItem item ){
        this.owner= owner;
        this.item = item;
    }

    @Override
    public final void run(){

        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.stopTitleBlink();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Dialog 2 is shown only after dialog 3 is removed and all fields are set for this item.
        owner.showDialog(2);

    }


}
