/*
 * Fills Audio442495's track-info fields once a TrackInfo lookup returns: title and description
 * come from the AudioItem, and artist, album and year come from the result, or are blanked when it
 * is null. It then removes dialog 3, stops the refresh animation and blinking, refreshes the views
 * and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoDialogCallback implements TrackInfoCallback {

    final Audio442495 owner;
    final AudioItem item;

    TrackInfoDialogCallback (Audio442495 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.stopBlinking();
        owner.showDialog(2);
    }
}
