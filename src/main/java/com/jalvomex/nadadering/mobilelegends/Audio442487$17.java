/*
 * Closes dialog 3, clears the pending task and item, fills the activity's track-info fields from
 * the item and the result, and then opens dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442487$17 implements TrackInfoCallback {
	final Audio442487 activity;
	final  AudioItem item;

	Audio442487$17( final Audio442487 parentObject, final AudioItem item ) {
		activity = parentObject;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo info ) {
		activity.removeDialog( 3 );
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so no values from an earlier
		// item are shown.
		if ( info != null ) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.stopTitleBlink();
		activity.showDialog( 2 );
	}

}
