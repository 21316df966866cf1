/*
 * Forwards a metadata fetch result for one AudioItem to the outer Audio442182's onTrackInfoLoaded.
 * On error status -3 or -1 it records the failing location in lastBadHtml, and any other status is
 * ignored.
 */
package com.jalvomex.nadadering.mobilelegends;

final class MetadataResultListener implements MetadataFetchTask.DownloadListener {
	final Audio442182 outer;
	final AudioItem item;

	MetadataResultListener(
		Audio442182 _outer,
		AudioItem _item) {
		outer =_outer;
		item = _item;
	}

	public final void onResult(TrackMetadata loadResult) {
		outer.onTrackInfoLoaded(item, loadResult);
	}

	public final void onError(String location, int status) {
		if (status == -3 ||
			status == -1) {
			outer.lastBadHtml = location;
		}
	}
}
