/*
 * Receives the outcome of a metadata fetch for one item on an Audio442219 screen: a result goes
 * with the item to showTrackInfo, and only error codes -3 and -1 have their message stored as
 * lastBadHtml, other errors being ignored.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442219$16 implements MetadataFetchTask.DownloadListener {
    final /* synthetic */ Audio442219 screen;
    final /* synthetic */ AudioItem item;

    Audio442219$16(Audio442219 audio442219, AudioItem audioItem) {
        this.screen = audio442219;
        this.item = audioItem;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.screen.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        screen.showTrackInfo(item, trackMetadata);
    }
}
