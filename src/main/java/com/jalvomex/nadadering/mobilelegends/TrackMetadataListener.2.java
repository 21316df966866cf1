/*
 * Forwards a metadata result for its AudioItem to Audio442495.showTrackInfo and, on error, may
 * keep the returned HTML.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackMetadataListener implements MetadataTask.ResultListener {

    final Audio442495 owner;
    final AudioItem item;

    TrackMetadataListener (Audio442495 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 store the HTML in lastHtml; every other reason leaves lastHtml
        // unchanged.
        switch (reason) {
            case -3:
            case -1:
                owner.lastHtml = html;
                break;

            default:
                break;
        }
    }
}
