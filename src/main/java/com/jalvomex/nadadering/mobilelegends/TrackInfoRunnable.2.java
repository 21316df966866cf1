/*
 * Shows dialog 2 for an item using only its title and description, with the other fields left
 * empty. The fields are reset and prepared first, assigned next, then applied before the dialog is
 * shown.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoRunnable implements Runnable {
    final Audio442242 activity;
    final AudioItem item;
    
    TrackInfoRunnable(final Audio442242 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio442242.resetTrackInfoFields(this.activity);
        Audio442242.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio442242.applyTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
