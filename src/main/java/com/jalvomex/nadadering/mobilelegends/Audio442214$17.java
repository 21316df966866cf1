/*
 * Receives the result of a track-info lookup for one item. It removes dialog 3 and clears the
 * activity's running task and pending item. It then sets the activity's track-info fields from the
 * item's title and description and from the lookup result. Last, it starts blinking and shows
 * dialog 2, after every field is set.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442214$17 implements TrackInfoCallback {
   final Audio442214 screen;
   final AudioItem item;

   Audio442214$17(Audio442214 activity, AudioItem audioItem) {
      this.screen = activity;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.screen.removeDialog(3);
      this.screen.runningTask = null; this.screen.pendingItem = null;
      Audio442214 activity = this.screen;
      String title = this.item.title;
      activity.trackInfoTitle = title;
      // A null info clears artist, album and year to empty strings rather than null. The stream
      // field is always cleared.
      if(info != null) {
         this.screen.trackInfoArtist = info.artist;
         this.screen.trackInfoAlbum = info.album;
         this.screen.trackInfoYear = info.year;
      } else {
         this.screen.trackInfoArtist = "";
         this.screen.trackInfoAlbum = "";
         this.screen.trackInfoYear = "";
      }

      this.screen.trackInfoShoutcast = "";
      this.screen.trackInfoDescription = this.item.description;
      this.screen.trackInfoScrollY = 0;
      this.screen.trackInfoShowing = true;
      this.screen.startBlinking();
      this.screen.showDialog(2);
   }
}
