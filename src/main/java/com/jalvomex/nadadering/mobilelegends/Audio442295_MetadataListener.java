/*
 * Passes fetched metadata to the owning screen for display; on error code -1 or -3 it records the
 * failing url in lastBadHtml, and it ignores all other codes.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442295_MetadataListener implements
		MetadataFetchTask.DownloadListener {
	final Audio442295 owner;
	final AudioItem item;

	Audio442295_MetadataListener(Audio442295 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int error) {
		switch (error) {
		case -1:
		case -3:
			owner.lastBadHtml = url;
			break;
		}
	}
}
