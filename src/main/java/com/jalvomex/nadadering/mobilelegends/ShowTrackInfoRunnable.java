/*
 * Fills the owner's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast, then swaps dialog 3 for dialog 2 and marks track info as showing.
 */
package com.jalvomex.nadadering.mobilelegends;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio442192 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio442192 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.hideTrackInfoViews();

        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.applyTrackInfoLayout();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
