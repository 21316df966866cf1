/*
 * Callback that fills the owner's track-info fields from the item and a TrackInfo result, then
 * removes dialog 3 and shows dialog 2. A null result still shows the dialog, with artist, album
 * and year left empty.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoReceiver
implements TrackInfoCallback {
    
    final Audio442483 owner;
    final AudioItem item;

    TrackInfoReceiver(Audio442483 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.resetBlink();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked whether or not a result arrived, as TrackInfo supplies
        // only artist, album and year here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.currentTask = null;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
