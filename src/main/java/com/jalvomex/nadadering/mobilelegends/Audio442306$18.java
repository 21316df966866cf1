/*
 * Opens track-info dialog 2 for an item using only its title and description, with artist, album,
 * year and shoutcast set to empty strings. Unlike Audio442306$17, it calls access$5500 before
 * filling the fields.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442306$18 implements Runnable {
	final Audio442306 activity;
	final AudioItem item;

	Audio442306$18(final Audio442306 reference, final AudioItem item ) {
		this.activity = reference;
		this.item = item;
	}

	@SuppressWarnings( "synthetic-access" )
	@Override public final void run() {
		this.activity.removeDialog( 3 );
		Audio442306.access$5300( this.activity );
		Audio442306.access$5500( this.activity );
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio442306.access$5100( this.activity );
		this.activity.showingTrackInfo = true;
		this.activity.showDialog( 2 );
	}
}
