/*
 * Receives the outcome of a metadata download for one item: a result goes straight to the owner's
 * showTrackInfo, while an error records the returned HTML on the owner.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackMetadataResultListener
implements com.jalvomex.nadadering.mobilelegends.MetadataFetchTask.DownloadListener {
    
    final Audio442483 owner;
    final AudioItem item;

    TrackMetadataResultListener(Audio442483 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String badHtml, int code) {
        // Only codes -3 and -1 store the HTML; any other error code leaves the owner unchanged.
        if ((code == -3) || (code == -1)) {
            this.owner.lastBadHtml = badHtml;
        }
    }
}
