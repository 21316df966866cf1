package com.jalvomex.nadadering.mobilelegends;

/**
 * Fills the track info dialog from the lookup result. A null result leaves artist, album and year
 * empty. Dialog 3 is removed before dialog 2 is shown.
 */
final class TrackInfoResultCallback implements TrackInfoCallback {
    final Audio442242 activity;
    final AudioItem item;
    
    TrackInfoResultCallback(final Audio442242 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo result) {
        this.activity.removeDialog(3);
        Audio442242.resetTrackInfoFields(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (result != null) {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio442242.applyTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio442242.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
