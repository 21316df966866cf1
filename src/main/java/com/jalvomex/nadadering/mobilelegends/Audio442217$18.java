package com.jalvomex.nadadering.mobilelegends;

final class Audio442217$18 implements Runnable {
    
    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        this$0.removeDialog(3);
        this$0.currentTask = null; this$0.pendingItem = null;
        // Unlike in $17, stopBlinking runs here before the track fields and the flag are set.
        this$0.stopBlinking();

        final Audio442217 activity = this$0;
        final AudioItem loadedItem = item;

        activity.trackTitle = loadedItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = loadedItem.description;
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
    // The item that triggered the info fetch.
    final AudioItem item;
    // Refers to the activity that invoked this listener.
    final Audio442217 this$0;
    
    
    Audio442217$18(final Audio442217 audio_activity,
                   final AudioItem triggering_item) {
        this$0 = audio_activity;
        item = triggering_item;
    }
}
