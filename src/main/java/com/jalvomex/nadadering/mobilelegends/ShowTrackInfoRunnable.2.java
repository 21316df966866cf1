/*
 * Opens the track info dialog for an item without fetched metadata, ending the pending request and
 * using only the item's own title and description.
 */
package com.jalvomex.nadadering.mobilelegends;

final class ShowTrackInfoRunnable implements Runnable
{
	private final AudioItem item;
	private final Audio442326 activity;

	ShowTrackInfoRunnable(Audio442326 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed and blinking stopped before dialog 2 opens.
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.infoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// The fields live on the activity, so they are blanked to keep an earlier track's values
		// from showing.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
