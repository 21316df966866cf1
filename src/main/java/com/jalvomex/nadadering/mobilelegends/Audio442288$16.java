/*
 * Receives the result of a metadata download for one audio item. A result goes, with that item, to
 * the screen's showTrackInfo, while an error can only record the returned HTML.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442288$16
    implements MetadataFetchTask.DownloadListener
{

    final Audio442288 screen;
    final AudioItem val$item;

    @Override
    public final void onResult(TrackMetadata result)
    {
        screen.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -1 and -3 store the HTML in lastBadHtml. Any other code leaves that field as
        // it was.
        switch(errorCode)
        {
        default:
            break;

        case -3:
        case -1:
            screen.lastBadHtml = html;
            break;
        }
    }

    Audio442288$16(Audio442288 audio, AudioItem audioitem)
    {
        screen = audio;
        val$item = audioitem;
    }
}
