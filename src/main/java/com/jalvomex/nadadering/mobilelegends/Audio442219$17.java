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
        Audio442219.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$a.description;
        Audio442219.access$5100(this.this$0);
        // Set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        Audio442219.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
