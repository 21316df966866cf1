/*
 * Fills the screen's track-info fields from an item and its looked-up info, then replaces dialog 3
 * with dialog 2. The pending task and item are cleared first; a null info leaves artist, album and
 * year empty, while title and description always come from the item. All fields are assigned
 * before showDialog(2) is called.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442219$17 implements TrackInfoCallback {
    final /* synthetic */ Audio442219 screen;
    final /* synthetic */ AudioItem item;

    Audio442219$17(Audio442219 audio442219, AudioItem audioItem) {
        this.screen = audio442219;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.screen.removeDialog(3);
        this.screen.trackInfoTask = null;
        this.screen.pendingItem = null;
        this.screen.trackInfoTitle = this.item.title;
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
        this.screen.trackInfoDescription = this.item.description;
        this.screen.trackInfoScrollY = 0;
        this.screen.showingTrackInfo = true;
        this.screen.resetBlink();
        this.screen.showDialog(2);
    }
}
