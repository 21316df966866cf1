/*
 * Download listener bound to one Audio442305 screen and one AudioItem: on success it shows that
 * item's track info, and on failure it stores the message in lastBadHtml, but only for error codes
 * -3 and -1.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442305$16 implements MetadataFetchTask.DownloadListener {
	final Audio442305 outer;

	final AudioItem item;

	Audio442305$16(final Audio442305 audio442305, final AudioItem item1) {
		super();
		this.outer = audio442305;
		this.item = item1;
	}

	@Override
	public final void onDownloaded(final TrackMetadata trackMetadata) {

		this.outer.showTrackInfo(this.item, trackMetadata);

	}

	@Override
	public final void onFailure(final String message, final int errorCode) {
		if (errorCode != -3 && errorCode != -1) {
			return;
		} else {
			this.outer.lastBadHtml = message;
		}
	}

}
