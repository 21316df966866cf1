package com.jalvomex.nadadering.mobilelegends;

final class Audio442486$16
        implements MetadataFetchTask.DownloadListener
{
    final Audio442486 audio;
    final AudioItem item;

    Audio442486$16(Audio442486 audio1, AudioItem audioitem1)
    {
        audio = audio1;
        item = audioitem1;
    }

    @Override
    public final void onResult(TrackMetadata track_metadata)
    {
        audio.showTrackInfo(item, track_metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -1 and -3 keep the text in lastBadHtml. Code -2, and any code not listed, is
        // ignored.
        switch (i)
        {
            case -1:
            case -3:
                audio.lastBadHtml = s;
                return;

            case -2:
                return;
        }
    }
}
