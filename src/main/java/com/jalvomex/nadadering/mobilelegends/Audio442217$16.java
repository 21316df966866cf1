package com.jalvomex.nadadering.mobilelegends;

// Inner class.
final class Audio442217$16 implements MetadataFetchTask.DownloadListener {
    
    @Override
    public final void onResult(TrackMetadata result) {
        final AudioItem loadedItem = item;
        // Passes on the item captured when this listener was built, not any later selection.
        screen.showTrackInfo(loadedItem, result);
    }
    
    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned text.
        if (error != -3 && error != -1) {
            // Other codes leave lastBadHtml holding whatever an earlier error stored.
            return;
        }
        screen.lastBadHtml = html;
    }
    
    // The item that triggered the info fetch.
    final AudioItem item;
    // Refers to the activity that invoked this listener.
    final Audio442217 screen;
    
    Audio442217$16(final Audio442217 audio_activity,
                   final AudioItem triggering_item) {
        screen = audio_activity;
        item = triggering_item;
    }
}
