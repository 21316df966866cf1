package com.jalvomex.nadadering.mobilelegends;

final class Audio442338$16
        implements MetadataFetchTask.DownloadListener
{

    final Audio442338 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata loadresult)
    {
        activity.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the message as lastBadHtml; all other codes are ignored.
        switch (i)
        {
            default:
                return;

            case -1:
            case -3:
                activity.lastBadHtml = s;
                break;
        }
    }

    Audio442338$16(Audio442338 a, AudioItem audioitem)
    {
        activity = a;
        item = audioitem;
    }
}
