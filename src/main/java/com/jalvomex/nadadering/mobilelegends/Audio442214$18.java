package com.jalvomex.nadadering.mobilelegends;

final class Audio442214$18 implements Runnable {
   final Audio442214 this$0;
   final AudioItem item;

   Audio442214$18(Audio442214 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.item = audioItem;
   }

   /**
    * Same outcome as a lookup that returned no info: only title and file name come from the item,
    * and the other fields are cleared.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio442214.onTrackInfoLookupFinished(this.this$0);
      // Here the dialog is prepared before the track fields are set and applied.
      Audio442214.prepareTrackInfoDialog(this.this$0);
      Audio442214 activity = this.this$0;
      String title = this.item.title;
      activity.trackTitle = title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
      this.this$0.trackComment = "";
      this.this$0.trackFileName = this.item.fileName;
      Audio442214.applyTrackInfo(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
