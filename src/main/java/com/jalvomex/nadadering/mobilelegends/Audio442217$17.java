/*
 * Handles a finished track-info lookup for one item. It closes the progress dialog, clears the
 * activity's pending task and item, and copies the item's title and description into the
 * activity's track fields, along with the lookup's artist, album and year. It then opens the info
 * dialog.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442217$17 implements TrackInfoCallback {
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        screen.removeDialog(3);
        screen.currentTask = null; screen.pendingItem = null;
        
        final AudioItem loadedItem = item;
        final Audio442217 activity = screen;
        
        activity.trackTitle = loadedItem.title;
        
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = loadedItem.description;
        // Each new info display starts from scroll position zero.
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.stopBlinking();
        activity.showDialog(2);
    }
    
    
    // The item that triggered the info fetch.
    final AudioItem item;
    // Refers to the activity that invoked this listener.
    final Audio442217 screen;
    
    
    Audio442217$17(final Audio442217 audio_activity, 
                   final AudioItem triggering_item) {
        screen = audio_activity;
        item = triggering_item;
    }
    
}
