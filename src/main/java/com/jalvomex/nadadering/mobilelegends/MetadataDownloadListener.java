/*
 * Passes a finished metadata fetch for one audio item to the activity's track info dialog; a
 * failed fetch only keeps the returned HTML.
 */
package com.jalvomex.nadadering.mobilelegends;

final class MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
	private final AudioItem item;
	private final Audio442326 activity;

	MetadataDownloadListener(Audio442326 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata)
	{
		activity.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String html, int errCode)
	{
		// Only codes -3 and -1 store the HTML; any other error is dropped without notice.
		if(errCode == -3 || errCode == -1)
			activity.lastBadHtml = html;
	}
}
