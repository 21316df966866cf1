/*
 * Hands a metadata download for one audio item back to Audio442180: a result goes to
 * showTrackInfo, while an error is only stored in lastBadHtml for codes -3 and -1, and any other
 * code is dropped.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442180$16 implements MetadataFetchTask.DownloadListener
{
    final AudioItem audioItem;
    final Audio442180 audio;

    Audio442180$16(final Audio442180 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata loadResult) {
        this.audio.showTrackInfo(this.audioItem, loadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
