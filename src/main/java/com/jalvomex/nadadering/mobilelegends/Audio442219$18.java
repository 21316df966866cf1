package com.jalvomex.nadadering.mobilelegends;

/**
 * Shows dialog 2 with only the item's title and description, replacing dialog 3. The other fields
 * are cleared so values from an earlier track are not shown.
 */
final class Audio442219$18 implements Runnable {
    final /* synthetic */ Audio442219 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio442219$18(Audio442219 audio442219, AudioItem audioItem) {
        this.this$0 = audio442219;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.resetBlink();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
