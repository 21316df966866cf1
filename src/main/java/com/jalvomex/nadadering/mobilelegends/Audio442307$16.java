package com.jalvomex.nadadering.mobilelegends;

final class Audio442307$16 implements MetadataFetchTask.DownloadListener {

	final AudioItem val$item;
	final Audio442307 this$0;

	Audio442307$16(Audio442307 Audio442307, AudioItem audioitem) {
		this.this$0 = Audio442307;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		this.this$0.showTrackInfo(val$item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		default:
			break;

		// Only codes -3 and -1 keep the string in lastBadHtml; every other status is ignored.
		case -3: 
		case -1: 
			this.this$0.lastBadHtml = s;
			break;
		}
	}
}
