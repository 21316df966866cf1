/*
 * Passes fetched metadata to the owner's postTrackInfo, and stores the returned HTML on the owner
 * only for error codes -3 and -1; any other error code is ignored.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio442192 owner;
    final AudioItem item;

    TrackDownloadListener(Audio442192 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        owner.postTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String htmlString, int error) {
        switch (error) {
            case -3:
            case -1:
                owner.lastBadHtml = htmlString;
        }
    }
}
