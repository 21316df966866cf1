/*
 * Relays a metadata fetch for one track to the activity: a result shows the track info, error
 * codes -3 and -1 store the returned HTML, and other codes are ignored.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442327$16 implements MetadataFetchTask.DownloadListener
{
	final Audio442327 activity;

	Audio442327$16(Audio442327 activity, AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}
	private final AudioItem track;
	

	@Override
	public final void onResult(TrackMetadata result)
	{
		activity.showTrackInfo(track, result);
	}
	@Override
	public final void onError(String html, int result)
	{
		switch (result)
		{
		case -3:
		case -1:
			activity.lastHtml = html;		
		}
	}
	
}
