/*
 * Fills the owner's track info screen from a lookup result. Dialog 3 is closed and the spinner
 * stopped. The title and description come from the item, while artist, album and year come from
 * the result. The shoutcast field is blanked, then the text is refreshed, the view prepared and
 * dialog 2 shown.
 */
package com.jalvomex.nadadering.mobilelegends;

/**
 * Applies the looked-up track info to the track info screen and shows the screen.
 *
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback 
{
    private final Audio442496 owner;
    private final AudioItem item;

    TrackInfoLoadedCallback(final Audio442496 owner, final AudioItem item) 
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo result) 
    {
        owner.removeDialog(3);

        Audio442496.stopRefreshSpinner(owner);
        owner.trackInfoTitle = item.title;
        
        // A null result still opens the screen, with artist, album and year blank, so the user
        // sees the item's own fields.
        if (result != null) 
        {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else 
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        Audio442496.refreshTrackInfoText(owner);
        
        owner.showingTrackInfo = true;
        Audio442496.prepareTrackInfoView(owner);
        
    	owner.showDialog(2);
    }
}
