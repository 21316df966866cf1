/*
 * On a track-info result, closes dialog 3, clears the pending task and item, and fills the
 * activity's track-info fields from the item and the result. It then stops the blinking and shows
 * dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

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
        this.activity.currentTask = null;
        this.activity.pendingTrackItem = null;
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
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.stopBlinking();
        this.activity.showDialog(2);
    }
}
