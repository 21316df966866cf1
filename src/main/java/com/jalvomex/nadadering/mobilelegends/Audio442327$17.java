/*
 * Handles arriving track info by clearing the activity's pending request, filling its track-info
 * fields from the result and the track, and replacing dialog 3 with dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442327$17 implements TrackInfoCallback
{
	final Audio442327 activity;
	final AudioItem track;

	
	Audio442327$17(Audio442327 activity, AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfoResult){
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = track.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfoResult != null)
        {
        	activity.trackInfoArtist = trackInfoResult.artist;
        	activity.trackInfoAlbum = trackInfoResult.album;
        	activity.trackInfoYear = trackInfoResult.year;
        }
        else
        {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.resetBlinkState();
		activity.showDialog(2);
	}
	
}
