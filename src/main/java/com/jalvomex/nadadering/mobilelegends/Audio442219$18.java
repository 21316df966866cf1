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
        Audio442219.access$5300(this.this$0);
        Audio442219.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$a.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$a.description;
        Audio442219.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
