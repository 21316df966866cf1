package com.jalvomex.nadadering.mobilelegends;

final class Audio442214$18 implements Runnable {
   final Audio442214 screen;
   final AudioItem item;

   Audio442214$18(Audio442214 activity, AudioItem audioItem) {
      this.screen = activity;
      this.item = audioItem;
   }

   /**
    * Same outcome as a lookup that returned no info: only title and description come from the item,
    * and the other fields are cleared.
    */
   @Override
   public final void run() {
      this.screen.removeDialog(3);
      this.screen.runningTask = null; this.screen.pendingItem = null;
      // Here the dialog is prepared before the track fields are set and applied.
      this.screen.startBlinking();
      Audio442214 activity = this.screen;
      String title = this.item.title;
      activity.trackInfoTitle = title;
      this.screen.trackInfoArtist = "";
      this.screen.trackInfoAlbum = "";
      this.screen.trackInfoYear = "";
      this.screen.trackInfoShoutcast = "";
      this.screen.trackInfoDescription = this.item.description;
      this.screen.trackInfoScrollY = 0;
      this.screen.trackInfoShowing = true;
      this.screen.showDialog(2);
   }
}
