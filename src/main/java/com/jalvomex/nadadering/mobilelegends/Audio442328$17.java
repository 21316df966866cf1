package com.jalvomex.nadadering.mobilelegends;

final class Audio442328$17 implements TrackInfoCallback {
    final Audio442328 this$0;
    final AudioItem val$item;

    Audio442328$17(Audio442328 audio442328, AudioItem audioItem) {
        this.this$0 = audio442328;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Shows the track info dialog for the item.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With null track info, artist, album and year are blanked rather than left from an
        // earlier item.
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
        this.this$0.trackInfoDescription = this.val$item.description;
        // Reset before showDialog so the dialog opens scrolled to the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.stopTitleBlink();
        this.this$0.showDialog(2);
    }
}
