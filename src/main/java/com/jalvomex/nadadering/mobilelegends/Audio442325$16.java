/*
 * Handles the result of a metadata download for one audio item. A result goes, together with that
 * item, to the activity's showTrackInfo, and some failure codes store the failing URL in the
 * activity's lastBadHtml.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442325$16

    implements MetadataFetchTask.DownloadListener {

    final Audio442325 outer;
    final AudioItem val$current;

    Audio442325$16 (Audio442325 activity, AudioItem current) {
        outer = activity;
        val$current = current;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        outer.showTrackInfo(val$current, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the URL; other values are ignored.
        if ((code == -3) || (code == -1)) {
            outer.lastBadHtml = url;
        }
    }

}
