package com.jalvomex.nadadering.mobilelegends;

final class Audio442214$16 implements MetadataFetchTask.DownloadListener {
   final Audio442214 this$0;
   final AudioItem item;

   Audio442214$16(Audio442214 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.item = audioItem;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      Audio442214.onTrackMetadataFetched(this.this$0, this.item, metadata);
   }

   @Override
   public final void onPathChosen(String path, int code) {
      // Only codes -3 and -1 record the chosen path. Any other code leaves chosenPath unchanged.
      switch(code) {
      case -3:
      case -1:
         this.this$0.chosenPath = path;
      default:
      }
   }
}
