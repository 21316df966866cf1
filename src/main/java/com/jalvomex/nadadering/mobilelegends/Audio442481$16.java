/*
 * Receives the outcome of a metadata download for one item: a result is handed to the outer
 * object's showTrackInfo, and some error codes keep the message.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442481$16 implements MetadataFetchTask.DownloadListener {
    final Audio442481 outer;
    final AudioItem item;

    Audio442481$16(Audio442481 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 store the message in lastBadHtml; any other code is dropped.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = errorMessage;
                break;
            default:
                break;
        }
    }
}
