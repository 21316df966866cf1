package com.jalvomex.nadadering.mobilelegends;

/**
 * Passes metadata download results for one item back to the activity.
 */
final class Audio442227$16 implements TrackMetadataLoader.DownloadListener {
    final Audio442227 activity;
    final AudioItem audioItem;
    
    Audio442227$16(final Audio442227 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onLoaded(final TrackMetadata trackMetadata) {
        Audio442227.access$3300(activity, audioItem, trackMetadata);
    }
    
    @Override
    public final void onFailed(final String lastBadHtml, final int code) {
        // Only these two failure codes keep the returned HTML on the activity. Other failures are
        // ignored.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = lastBadHtml;
        }
    }
}
