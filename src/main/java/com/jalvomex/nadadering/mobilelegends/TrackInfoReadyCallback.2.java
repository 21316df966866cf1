/*
 * Copies a track info lookup for one item into the activity's shared fields, then refreshes the
 * playlist and menu and opens dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
	private final AudioItem item;
	private final PlayerActivity activity;

	TrackInfoReadyCallback(PlayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		// A null result is allowed: artist, album and year become empty strings rather than null.
		if(info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is always cleared, and the description comes from the item, not from the
		// lookup.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshPlaylistView();
		// Set before updateRefreshMenu and showDialog, so both already see it as true.
		activity.showingTrackInfo = true;
		activity.updateRefreshMenu();
		activity.showDialog(2);
	}
}
