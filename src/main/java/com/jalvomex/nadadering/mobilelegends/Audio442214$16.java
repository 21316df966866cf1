package com.jalvomex.nadadering.mobilelegends;

final class Audio442214$16 implements MetadataFetchTask.DownloadListener {
   final Audio442214 screen;
   final AudioItem item;

   Audio442214$16(Audio442214 activity, AudioItem audioItem) {
      this.screen = activity;
      this.item = audioItem;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      this.screen.showTrackInfoAsync(this.item, metadata);
   }

   @Override
   public final void onError(String path, int code) {
      // Only codes -3 and -1 record the path in lastHtml. Any other code leaves lastHtml unchanged.
      switch(code) {
      case -3:
      case -1:
         this.screen.lastHtml = path;
      default:
      }
   }
}
