/*
 * Passes the outcome of a metadata download for the item given at construction on to the
 * Audio442212 instance, which shows the track info.
 */
package com.jalvomex.nadadering.mobilelegends;

final class AudioItemCallback implements MetadataFetchTask.DownloadListener {
	AudioItemCallback(Audio442212 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	public final void onResult(TrackMetadata metadata) {
		this.outer.showTrackInfo(this.item, metadata);
	}

	public final void onError(String content, int resultCode) {
		// Only result codes -3 and -1 keep the content in lastBadHtml; any other error code is
		// dropped.
		if(resultCode == -3 || resultCode == -1) {
			this.outer.lastBadHtml = content;
		}
	}

	final Audio442212 outer;
	private final AudioItem item;
}
