/*
 * Listens for a track metadata download: a result opens the activity's track info dialog for the
 * item, and error codes -3 and -1 store the returned HTML on the activity, while other codes are
 * ignored.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442500$16 implements MetadataFetchTask.DownloadListener {
	final Audio442500 activity;
	final AudioItem item;

	Audio442500$16(Audio442500 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		activity.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}
}
