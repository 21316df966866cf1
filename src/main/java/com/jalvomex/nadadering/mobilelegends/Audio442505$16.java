/*
 * Result listener for one audio item: a result goes to Audio442505.showTrackInfo with the item,
 * and an error with code -3 or -1 stores its HTML in lastBadHtml.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442505$16
  implements MetadataTask.ResultListener
{

    Audio442505$16(Audio442505 audio442505, AudioItem audioitem)
    {
        audio = audio442505;
        item = audioitem;
    }

    final Audio442505 audio;
    final AudioItem item;

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Audio442505.showTrackInfo(audio, item, loadresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Any other error code is ignored.
        switch (code)
        {
        default:
            return;

        case -3:
        case -1:
            audio.lastBadHtml = html;
            break;
        }
    }
}
