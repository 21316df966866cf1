/*
 * Download listener for one AudioItem: on success it shows the fetched metadata through the outer
 * Audio442301; on failure it may keep the returned HTML.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442301$16 implements MetadataFetchTask.DownloadListener {
	
	final Audio442301 outer;
	
	final AudioItem item;

	Audio442301$16(final Audio442301 outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata loadResult) {
		outer.showTrackInfo(item, loadResult);
	}

	/**
	 * Remembers the received HTML only for error types -3 and -1.
	 */
	@Override
	public final void onError(final String badHtml, final int errorType) {
		// Other error types are ignored and leave lastBadHtml unchanged.
		if (errorType == -3
				|| errorType == -1) {
			outer.lastBadHtml = badHtml;
		}
	}
}
