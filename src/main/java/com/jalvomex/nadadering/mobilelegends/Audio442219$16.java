package com.jalvomex.nadadering.mobilelegends;

final class Audio442219$16 implements MetadataFetchTask.DownloadListener {
    final /* synthetic */ Audio442219 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio442219$16(Audio442219 audio442219, AudioItem audioItem) {
        this.this$0 = audio442219;
        this.val$a = audioItem;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        // Passes the metadata and its item to the outer Audio442219.
        this$0.showTrackInfo(val$a, trackMetadata);
    }
}
