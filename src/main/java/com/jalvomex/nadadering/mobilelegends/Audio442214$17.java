package com.jalvomex.nadadering.mobilelegends;

final class Audio442214$17 implements TrackInfoCallback {
   final Audio442214 this$0;
   final AudioItem item;

   Audio442214$17(Audio442214 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.runningTask = null; this.this$0.pendingItem = null;
      Audio442214 activity = this.this$0;
      String title = this.item.title;
      activity.trackInfoTitle = title;
      // A null info clears artist, album and year to empty strings rather than null. The stream
      // field is always cleared.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.trackInfoShowing = true;
      this.this$0.startBlinking();
      this.this$0.showDialog(2);
   }
}
