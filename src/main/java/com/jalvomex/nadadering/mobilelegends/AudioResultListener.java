/*
 * Passes a fetched track's metadata, together with its item, to the activity. On error it keeps
 * the returned page only for certain statuses.
 */
package com.jalvomex.nadadering.mobilelegends;

final class AudioResultListener implements MetadataFetchTask.DownloadListener {
    final Audio442242 activity;
    final AudioItem item;
    
    AudioResultListener(final Audio442242 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata result) {
        this.activity.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String html, final int status) {
        // Only the statuses -3 and -1 keep the returned page
        switch (status) {
            // The empty case -3 falls through into case -1, so both store the page.
            case -3: {}
            case -1: {
                this.activity.lastBadHtml = html;
            }
        }
    }
}
