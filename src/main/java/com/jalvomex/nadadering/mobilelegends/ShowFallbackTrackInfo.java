/*
 * Shows track info without fetched metadata by clearing the owner's pending task and track, taking
 * title and description from the item, blanking the other fields, resetting scroll, and replacing
 * dialog 3 with dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class ShowFallbackTrackInfo implements Runnable {

	private final Audio442233   owner;
    private final AudioItem       item;

	ShowFallbackTrackInfo(Audio442233 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
		owner.startBlinking();

		owner.trackInfoTitle       = item.title;
		owner.trackInfoArtist      = "";
		owner.trackInfoAlbum       = "";
		owner.trackInfoYear        = "";
		owner.trackInfoShoutcast   = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
