/*
 * Forwards fetched TrackMetadata with its AudioItem to the activity's showTrackInfo; on error it
 * keeps the html in lastBadHtml only for result codes -3 and -1.
 */
package com.jalvomex.nadadering.mobilelegends;

final class Audio442498$16
        implements MetadataFetchTask.DownloadListener {


    @Override
    public final void onError(String html, int resultCode) {
        if ((resultCode == -3) ||
                (resultCode == -1)) {
			activity.lastBadHtml = html;
        }
    }


	final Audio442498 activity;

	final AudioItem item;

	Audio442498$16(Audio442498 audio, AudioItem audioitem) {
		super();
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata loadresult) {
		activity.showTrackInfo(item, loadresult);
	}

}
