package com.jalvomex.nadadering.mobilelegends;

final class Audio442328$18 implements Runnable {
    final Audio442328 this$0;
    final AudioItem val$item;

    Audio442328$18(Audio442328 audio442328, AudioItem audioItem) {
        this.this$0 = audio442328;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.stopTitleBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
