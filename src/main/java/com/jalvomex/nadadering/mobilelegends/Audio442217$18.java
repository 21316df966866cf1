package com.jalvomex.nadadering.mobilelegends;

final class Audio442217$18 implements Runnable {
    
    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        screen.removeDialog(3);
        screen.currentTask = null; screen.pendingItem = null;
        // Unlike in $17, stopBlinking runs here before the track fields and the flag are set.
        screen.stopBlinking();

        final Audio442217 activity = screen;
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
    final Audio442217 screen;
    
    
    Audio442217$18(final Audio442217 audio_activity,
                   final AudioItem triggering_item) {
        screen = audio_activity;
        item = triggering_item;
    }
}
