/*
 * Relays a metadata download for one audio item back to Audio442168: a result goes to
 * showTrackInfo, while an error only stores its HTML text for codes -3 and -1, and every other
 * code is ignored.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442168$16 implements MetadataFetchTask.DownloadListener
{
    final AudioItem audioItem;
    final Audio442168 audio;

    Audio442168$16(final Audio442168 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata loadResult) {
        this.audio.showTrackInfo(this.audioItem, loadResult);
    }

    @Override
    public final void onError(final String lastErrorHtml, final int code) {
        if (code == -3 || code == -1) {
            this.audio.lastErrorHtml = lastErrorHtml;
        }
    }
}
