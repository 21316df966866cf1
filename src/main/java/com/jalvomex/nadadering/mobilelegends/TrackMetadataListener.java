/*
 * Relays a metadata fetch for one item to its Audio442215 owner: a result goes to showTrackInfo,
 * and an error only updates lastBadHtml.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackMetadataListener implements MetadataFetchTask.DownloadListener {

    TrackMetadataListener(final Audio442215 a, AudioItem i) {
        this.owner = a;
        this.item = i;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // The metadata is passed on unchecked, so a null result reaches showTrackInfo as it is.
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Keep the response text for the failure codes -3 and -1.
     */
    @Override
    public final void onError(String badHtml, int status) {
        if (status == -3 || status == -1) {
            owner.lastBadHtml = badHtml;
        }
    }

    private final Audio442215 owner;
    private final AudioItem item;
}
