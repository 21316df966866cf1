/*
 * Listens for the download of an item's track info: a finished download goes to the activity's
 * onTrackInfoDownloaded, and an error stores the URL in lastBadHtml.
 */
package com.jalvomex.nadadering.mobilelegends;

// Listener for the download of an item's track info.
final class Audio442185$16 implements Downloader.Listener {
    final Audio442185 activity;
    final AudioItem item;

    Audio442185$16(Audio442185 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        activity.onTrackInfoDownloaded(item, result);
    }

    @Override
    public final void onDownloadError(String url, int error) {
        // Only error codes -3 and -1 record the URL; every other code is ignored.
        if (error != -3 && error != -1) {
            return;
        }
        activity.lastBadHtml = url;
    }
}
