package com.jalvomex.nadadering.mobilelegends;

/**
 * Listener for the metadata of an AudioItem shown in Audio442189, with objects captured at the time the
 * listener is created.
 */
final class MetadataListener implements MetadataFetchTask.DownloadListener {
    /**
     * The owner whose metadata and lastBadHtml are updated.
     */
    final Audio442189 ai;
    /** The AudioItem captured at creation and used to set metadata in within the callback use case. */
    final AudioItem item;

    /**
     * Creates a MetadataListener with objects captured at the time the listener is created.
     *
     * @param ai The owner.
     * @param item an AudioItem perhaps to decorate with metadata.
     */
    MetadataListener(Audio442189 ai, AudioItem item) {
        this.ai = ai;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        ai.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String text, int errorCode) {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            ai.lastBadHtml = text;
        }
    }
}
