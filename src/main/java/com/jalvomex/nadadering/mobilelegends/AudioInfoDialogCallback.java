/*
 * Callback run once track info arrives: it closes the loading dialog, fills the activity's
 * track-info fields and opens the track info dialog. The title and description always come from
 * the selected item, while artist, album and year come from trackInfo, or are empty when it is
 * null.
 */
package com.jalvomex.nadadering.mobilelegends;

final class AudioInfoDialogCallback implements TrackInfoCallback
{

	final Audio442193 ctx; final AudioItem m;
	
    AudioInfoDialogCallback(Audio442193 aContext, AudioItem aSelectedItem)
	{
    	ctx = aContext;
    	m = aSelectedItem;
    }
	
	@Override final public void onTrackInfo(TrackInfo trackInfo)
	{
		ctx.removeDialog(3); // loading dialog
		ctx.stopBlinking();

		ctx.trackInfoTitle = m.title;
		if (trackInfo != null)
		{
			ctx.trackInfoArtist = trackInfo.artist;
			ctx.trackInfoAlbum = trackInfo.album;
			ctx.trackInfoYear = trackInfo.year;
		}
		else
		{
			ctx.trackInfoArtist = "";
			ctx.trackInfoAlbum = "";
			ctx.trackInfoYear = "";
		}
		ctx.trackInfoShoutcast = "";
		ctx.trackInfoDescription = m.description;
		ctx.refreshPlaylistAdapter();
		ctx.showingTrackInfo = true;
		ctx.startRefreshAnimation();
		ctx.showDialog(2); // track info dialog
	}

}
