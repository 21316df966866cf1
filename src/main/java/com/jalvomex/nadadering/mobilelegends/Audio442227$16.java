/*
 * Passes the results of a metadata download for one AudioItem to the Audio442227 activity: a
 * result shows the track info, and an error with code -3 or -1 stores the returned HTML in
 * activity.lastBadHtml.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442227$16 implements MetadataFetchTask.DownloadListener {
    final Audio442227 activity;
    final AudioItem audioItem;
    
    Audio442227$16(final Audio442227 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        activity.showTrackInfo(audioItem, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = lastBadHtml;
        }
    }
}
