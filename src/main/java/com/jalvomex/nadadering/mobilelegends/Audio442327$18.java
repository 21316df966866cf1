/*
 * Shows the track info for a track with nothing fetched: it clears the pending request, takes the
 * title and description from the track, blanks the other fields and replaces dialog 3 with dialog
 * 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442327$18 implements Runnable
{
	final Audio442327 activity;
	final AudioItem track;

	Audio442327$18(Audio442327 activity, AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}
	@Override
	public final void run(){
    	activity.removeDialog(3);
    	activity.pendingTask = null;
    	activity.pendingTrackItem = null;
		activity.resetBlinkState();
    	activity.trackInfoTitle = track.title;
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
