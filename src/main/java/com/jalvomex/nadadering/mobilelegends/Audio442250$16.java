/*
 * Listener for a metadata fetch. A result shows the track info for its item on the activity, and
 * an error with status -3 or -1 stores the returned HTML in the activity's lastBadHtml.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442250$16 implements MetadataFetchTask.DownloadListener {
	
	final Audio442250 activity;
	final AudioItem item;

	Audio442250$16(Audio442250 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorStatus) {
		// only these error statuses keep the returned html
		switch (errorStatus) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
}
