/*
 * Passes the result of one item's metadata fetch back to the Audio442338 activity: a result goes
 * with the stored item to showTrackInfo, while errors go to onError.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442338$16
        implements MetadataFetchTask.DownloadListener
{

    /**
     * Both are fixed at construction, so a late result still refers to the item that started the
     * fetch.
     */
    final Audio442338 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata loadresult)
    {
        activity.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 keep the url as lastBadHtml; all other codes are ignored.
        switch (code)
        {
            default:
                return;

            case -1:
            case -3:
                activity.lastBadHtml = url;
                break;
        }
    }

    Audio442338$16(Audio442338 a, AudioItem audioitem)
    {
        activity = a;
        item = audioitem;
    }
}
