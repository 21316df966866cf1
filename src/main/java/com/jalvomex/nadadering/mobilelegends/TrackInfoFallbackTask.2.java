/*
 * Fills the owner's track info screen from the item alone. It closes dialog 3, stops the refresh
 * spinner, takes the title and description from the item, and blanks artist, album, year and the
 * shoutcast field. It then refreshes the text, flags the info as shown and opens dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

/**
 * Shows the track info screen with only the information the item itself
 * holds about the track.
 *
 */
final class TrackInfoFallbackTask implements Runnable 
{
    private final Audio442496 owner;
    private final AudioItem item;

    TrackInfoFallbackTask(final Audio442496 owner, final AudioItem item) 
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() 
    {
        owner.removeDialog(3);
        Audio442496.stopRefreshSpinner(owner);
        Audio442496.prepareTrackInfoView(owner);
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        Audio442496.refreshTrackInfoText(owner);
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
    }
}
