/*
 * When track info arrives for one item, it closes dialog 3, fills the activity's trackInfo fields
 * from the item and the info, marks track info as showing and opens dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442306$17 implements TrackInfoCallback {
	final Audio442306 activity;
	final AudioItem item;

	Audio442306$17(final Audio442306 activity, final AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@SuppressWarnings( "synthetic-access" )
	@Override public final void onTrackInfo(final TrackInfo info) {
		this.activity.removeDialog( 3 );
		Audio442306.access$5300( this.activity );
		this.activity.trackInfoTitle = this.item.title;
		// Null info blanks artist, album and year, so the dialog cannot show values left over from
		// an earlier track.
		if( info != null ) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio442306.access$5100( this.activity );
		this.activity.showingTrackInfo = true;
		Audio442306.access$5500( this.activity );
		this.activity.showDialog( 2 );
	}
}
