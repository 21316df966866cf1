package com.jalvomex.nadadering.mobilelegends;

/**
 * Listener for when a playlist item has been downloaded
 */
final class AudioActivityDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio442223 activity;
    final AudioItem item;

    /**
     * Construct with reference to activity
     * 
     * @param activity
     *            the activity
     * @param item
     *            the item being downloaded
     */
    AudioActivityDownloadListener(final Audio442223 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result)
    {
        // The item is passed along so the activity knows which download this result belongs to.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int resultCode)
    {
        // Only result codes -3 and -1 record the URL
        switch (resultCode)
        {
        case -3:
        case -1:
            // Only the most recent such URL is kept; each later error with these codes overwrites
            // it.
            activity.lastBadHtml = url;
            break;

        default:
            break;
        }
    }

}
