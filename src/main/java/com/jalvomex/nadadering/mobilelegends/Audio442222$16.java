/*
 * Receives the result of a metadata fetch for one audio item and hands it to the owning activity
 * to display. On error it stores the returned HTML in the activity's lastBadHtml, but only for
 * error codes -3 and -1.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442222$16
        implements MetadataFetchTask.DownloadListener 
{

    final Audio442222 owner; // synthetic field
    final AudioItem item; // synthetic field

    Audio442222$16(final Audio442222 activity, final AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String badHtml, final int errorCode) {
        // Every code other than -3 and -1 is ignored, leaving lastBadHtml unchanged.
        switch (errorCode)
        {
            case -3:  // fall through
            case -1:
                owner.lastBadHtml = badHtml;
                break;
            default:
                return;
        }
    }
}
