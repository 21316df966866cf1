/*
 * Passes the result of a metadata fetch for one AudioItem back to the Audio442486 that started it.
 * A result is shown as track info, and an error at most records the failing url in lastBadHtml.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442486$16
        implements MetadataFetchTask.DownloadListener
{
    final Audio442486 audio;
    final AudioItem item;

    Audio442486$16(Audio442486 audio442486, AudioItem audioItem)
    {
        audio = audio442486;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata track_metadata)
    {
        audio.showTrackInfo(item, track_metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Codes -1 and -3 keep the url in lastBadHtml. Code -2, and any code not listed, is
        // ignored.
        switch (code)
        {
            case -1:
            case -3:
                audio.lastBadHtml = url;
                return;

            case -2:
                return;
        }
    }
}
