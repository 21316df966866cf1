/*
 * Metadata download listener bound to one screen and one audio item: a result opens the track info
 * dialog for that item, and an error stores the error HTML on the screen only for the
 * malformed-JSON and unable-to-continue codes.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442328$16 implements MetadataFetchTask.DownloadListener {
    final Audio442328 screen;
    final AudioItem val$item;

    Audio442328$16(Audio442328 audio442328, AudioItem audioItem) {
        this.screen = audio442328;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.screen.showTrackInfoDialog(this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String errorHtml, int errorCode) {
        final int ERROR_MALFORMED_JSON = -3;
        final int ERROR_UNABLE_TO_CONTINUE = -1;
        // Any other code leaves lastErrorHtml as it was.
        switch (errorCode) {
            case ERROR_MALFORMED_JSON:
            case ERROR_UNABLE_TO_CONTINUE:
                this.screen.lastErrorHtml = errorHtml;
                break;
        }
    }
}
