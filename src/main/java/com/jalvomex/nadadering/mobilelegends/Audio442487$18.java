/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description, with every
 * other track-info field cleared.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442487$18 implements Runnable {
	final Audio442487 activity;
	final AudioItem item;

	Audio442487$18( final Audio442487 parentObject, final AudioItem item ) {
		activity = parentObject;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog( 3 );
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.stopTitleBlink();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset to 0 like the text fields, so nothing left from an earlier item carries over.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}

}
