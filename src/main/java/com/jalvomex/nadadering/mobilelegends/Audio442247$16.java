package com.jalvomex.nadadering.mobilelegends;

// Hands the loaded result to the activity and remembers the URL of some failed loads
final class Audio442247$16 implements MetadataFetchTask.DownloadListener {
	final Audio442247 owner;
	final AudioItem item;
	
	Audio442247$16(Audio442247 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL. A later such failure overwrites the earlier URL.
		if (errorCode != -3 && errorCode != -1) {
			// other errors are ignored
			return;
		}
		owner.lastBadHtml = url;
	}
}
