package com.jalvomex.nadadering.mobilelegends;

/**
 * Replaces dialog 3 with dialog 2, filled from the track info and the item's own title and
 * description.
 */
final class Audio442219$17 implements TrackInfoCallback {
    final /* synthetic */ Audio442219 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio442219$17(Audio442219 audio442219, AudioItem audioItem) {
        this.this$0 = audio442219;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.resetBlink();
        this.this$0.showDialog(2);
    }
}
