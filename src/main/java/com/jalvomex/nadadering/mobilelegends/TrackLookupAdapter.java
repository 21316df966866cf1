/*
 * Adapts metadata download callbacks to the owner. A result is passed with the item to
 * showTrackInfo, and an error only keeps the response in lastBadHtml.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackLookupAdapter implements MetadataFetchTask.DownloadListener {
    final AudioItem item;
    final Audio442503 owner;

    TrackLookupAdapter(Audio442503 audio442503, AudioItem audioItem) {
        this.owner = audio442503;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String htmlResponse, int errorCode) {
        // Only error codes -3 and -1 store the response. Any other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = htmlResponse;
                break;
        }
    }
}
