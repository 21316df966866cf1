/*
 * Fills the owner's track-info fields from the item and, when it is present, the TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio442192 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio442192 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;

        // A null TrackInfo leaves artist, album and year as empty strings rather than null, as
        // ShowTrackInfoRunnable does.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Here hideTrackInfoViews runs after the layout is applied, the reverse of the order in
        // ShowTrackInfoRunnable.
        owner.applyTrackInfoLayout();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoViews();
        owner.showDialog(2);
    }
}
