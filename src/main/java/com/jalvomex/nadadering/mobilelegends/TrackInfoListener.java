package com.jalvomex.nadadering.mobilelegends;

/**
 * Shows the track info dialog for one item. A null trackInfo still shows it, with artist, album
 * and year blank.
 */
final class TrackInfoListener implements TrackInfoCallback {

    final Audio442189 ai;
    final AudioItem item;

    /**
     * Creates a TrackInfoListener with objects captured at the time the listener is created.
     *
     * @param ai The owner.
     * @param item The item whose track info is shown.
     */
    TrackInfoListener(Audio442189 ai, AudioItem item) {
        this.ai = ai;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the progress dialog are closed before dialog 2 is shown.
        ai.removeDialog(3);
        ai.currentTask = null;
        ai.trackInfoItem = null;
        ai.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            ai.trackInfoArtist = trackInfo.artist;
            ai.trackInfoAlbum = trackInfo.album;
            ai.trackInfoYear = trackInfo.year;
        } else {
            ai.trackInfoArtist = "";
            ai.trackInfoAlbum = "";
            ai.trackInfoYear = "";
        }
        ai.trackInfoShoutcast = "";
        ai.trackInfoDescription = this.item.description;
        ai.trackInfoScrollY = 0;
        ai.showingTrackInfo = true;
        ai.stopBlinking();
        ai.showDialog(2);
    }

}
