package com.jalvomex.nadadering.mobilelegends;

/**
 * Passes downloaded metadata on to showTrackInfo and keeps the HTML of some failed lookups.
 *
 */
final class DownloadCallbackAdapter implements MetadataFetchTask.DownloadListener 
{  
    private final Audio442496 owner;
    private final AudioItem item;

    DownloadCallbackAdapter(final Audio442496 owner, final AudioItem item) 
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata result) 
    {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only the latest HTML is kept. Other error codes are ignored.
     */
    @Override
    public final void onError(final String html, final int error) 
    {
        // only error codes -3 and -1 keep the returned HTML
        if (error == -3 || error == -1) {
            owner.lastBadHtml = html;
        }
    }
}
