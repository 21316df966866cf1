/*
 * Passes a metadata fetch result for one audio item to the activity's showTrackInfo; on error it
 * keeps the returned HTML in lastBadHtml only for codes -1 and -3 and ignores every other code.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442492$16 implements MetadataFetchTask.DownloadListener {

    Audio442492$16(Audio442492 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            default:
                break;

            case -3: 
            case -1: 
                activity.lastBadHtml = html;
                break;
        }
    }

    final Audio442492 activity;
    final AudioItem item;

}
