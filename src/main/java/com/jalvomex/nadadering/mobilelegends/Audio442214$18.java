package com.jalvomex.nadadering.mobilelegends;

final class Audio442214$18 implements Runnable {
   final Audio442214 this$0;
   final AudioItem item;

   Audio442214$18(Audio442214 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.item = audioItem;
   }

   /**
    * Same outcome as a lookup that returned no info: only title and description come from the item,
    * and the other fields are cleared.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.runningTask = null; this.this$0.pendingItem = null;
      // Here the dialog is prepared before the track fields are set and applied.
      this.this$0.startBlinking();
      Audio442214 activity = this.this$0;
      String title = this.item.title;
      activity.trackInfoTitle = title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.trackInfoShowing = true;
      this.this$0.showDialog(2);
   }
}
