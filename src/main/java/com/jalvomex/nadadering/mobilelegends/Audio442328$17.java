/*
 * Callback that removes dialog 3 and shows dialog 2 for one item, clearing the screen's pending
 * metadata task and filling its track info fields from the received TrackInfo.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442328$17 implements TrackInfoCallback {
    final Audio442328 screen;
    final AudioItem val$item;

    Audio442328$17(Audio442328 audio442328, AudioItem audioItem) {
        this.screen = audio442328;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Shows the track info dialog for the item.
        this.screen.removeDialog(3);
        // Clearing both marks the lookup for this item as finished.
        this.screen.metadataTask = null;
        this.screen.pendingTrackItem = null;
        this.screen.trackInfoTitle = this.val$item.title;
        // A null TrackInfo leaves artist, album and year empty, so only the item's title and
        // description are shown.
        if (trackInfo != null) {
            this.screen.trackInfoArtist = trackInfo.artist;
            this.screen.trackInfoAlbum = trackInfo.album;
            this.screen.trackInfoYear = trackInfo.year;
        } else {
            this.screen.trackInfoArtist = "";
            this.screen.trackInfoAlbum = "";
            this.screen.trackInfoYear = "";
        }
        this.screen.trackInfoShoutcast = "";
        this.screen.trackInfoDescription = this.val$item.description;
        // Reset before showDialog so the dialog opens scrolled to the top.
        this.screen.trackInfoScrollY = 0;
        this.screen.showingTrackInfo = true;
        this.screen.stopTitleBlink();
        // Every field is set before this call, so the dialog reads this item's values.
        this.screen.showDialog(2);
    }
}
