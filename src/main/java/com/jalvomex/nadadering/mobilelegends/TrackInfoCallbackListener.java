/*
 * Shows fetched track info for one item on Audio442233: clears the pending task and dialog 3,
 * takes artist, album and year from the result or blanks them when it is null, keeps the item's
 * title and description, resets scroll and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoCallbackListener implements TrackInfoCallback {

	private final Audio442233 owner;
	
    private final AudioItem item;
	
	TrackInfoCallbackListener(Audio442233 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrack = null;

		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist  = trackInfo.artist;
			owner.trackInfoAlbum   = trackInfo.album;
			owner.trackInfoYear    = trackInfo.year;
		}
		else {
			owner.trackInfoArtist  = "";
			owner.trackInfoAlbum   = "";
			owner.trackInfoYear    = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.startBlinking();
		owner.showDialog(2);
	}
}
