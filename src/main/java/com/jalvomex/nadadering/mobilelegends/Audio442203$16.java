/*
 * Download listener for one item: a result shows that item's track info on the screen, error codes
 * -3 and -1 store the text in lastBadHtml, and any other code is ignored.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442203$16 implements MetadataFetchTask.DownloadListener {
	final Audio442203 screen;
	private final AudioItem item;
	Audio442203$16(final Audio442203 activity, final AudioItem audioItem) {
		screen = activity;
		item = audioItem;
	}
	@Override
	public final void onResult(TrackMetadata loadResult) {
		screen.showTrackInfo(item, loadResult);
	}
	@Override
	public final void onError(String text, int code) {
		switch (code) {
		case -3:
		case -1:
			screen.lastBadHtml = text;
			return;
		}
	}
}
