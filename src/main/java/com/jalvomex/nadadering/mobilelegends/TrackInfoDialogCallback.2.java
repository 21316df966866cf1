/*
 * Handles a finished track lookup. It removes dialog 3, clears the owner's pending lookup state
 * and fills the owner's track info fields, then shows dialog 2 at scroll position 0. The title and
 * description come from the item, while artist, album and year come from the lookup result.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio442503 owner;

    TrackInfoDialogCallback(Audio442503 audio442503, AudioItem audioItem) {
        this.owner = audio442503;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackLookupInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfo = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackLookupInfo != null) {
            this.owner.trackInfoArtist = trackLookupInfo.artist;
            this.owner.trackInfoAlbum = trackLookupInfo.album;
            this.owner.trackInfoYear = trackLookupInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.resetTimeBlink();
        this.owner.showDialog(2);
    }
}
