/*
 * Takes the track info for one item and copies it into the owner's track-info fields. It also
 * removes dialog 3, clears currentTask and pendingItem, stops the title blink and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoLoadedCallback implements TrackInfoCallback  {

    final Audio442186 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio442186 owner,
                            AudioItem item){
        this.owner= owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( com.jalvomex.nadadering.mobilelegends.TrackInfo trackInfo ){
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year as empty strings rather than nulls. Title
        // and description still come from the item.
        if(trackInfo != null){
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.stopTitleBlink();
        // Dialog 2 is shown last, after every field and showingTrackInfo are set for this item.
        owner.showDialog(2);
    }


}
