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
      Audio442214.onTrackInfoLookupFinished(this.this$0);
      Audio442214 activity = this.this$0;
      String title = this.item.title;
      activity.trackTitle = title;
      // A null info clears artist, album and genre to empty strings rather than null. The comment
      // field is always cleared.
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackGenre = info.genre;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackGenre = "";
      }

      this.this$0.trackComment = "";
      this.this$0.trackFileName = this.item.fileName;
      Audio442214.applyTrackInfo(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio442214.prepareTrackInfoDialog(this.this$0);
      this.this$0.showDialog(2);
   }
}
