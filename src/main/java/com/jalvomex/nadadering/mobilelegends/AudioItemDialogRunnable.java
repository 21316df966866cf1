/*
 * Runnable that opens the track info dialog showing only the selected item's title and
 * description, with every other field cleared. This is the same result as AudioInfoDialogCallback
 * with null info, except that the refresh animation starts before the fields are set.
 */
package com.jalvomex.nadadering.mobilelegends;

final class AudioItemDialogRunnable implements Runnable
{
	final Audio442193 ctx; final AudioItem m;
	
    AudioItemDialogRunnable(Audio442193 aContext, AudioItem aSelectedItem)
	{
    	ctx = aContext;
    	m = aSelectedItem;
    }
    
	@Override final public void run()
	{
		ctx.removeDialog(3); // loading dialog
		ctx.stopBlinking();
        ctx.startRefreshAnimation();
		ctx.trackInfoTitle = m.title;
		ctx.trackInfoArtist = "";
		ctx.trackInfoAlbum = "";
		ctx.trackInfoYear = "";
		ctx.trackInfoShoutcast = "";
		ctx.trackInfoDescription = m.description;
		ctx.refreshPlaylistAdapter();
		ctx.showingTrackInfo = true;
		ctx.showDialog(2); // track info dialog
	}

}
