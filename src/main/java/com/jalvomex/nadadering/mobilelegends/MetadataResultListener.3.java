/*
 * Passes metadata results to Audio442233: each result goes to displayTrackInfo for the item given
 * at construction, and the page text is kept only for response codes -3 and -1.
 */
package com.jalvomex.nadadering.mobilelegends;

final class MetadataResultListener implements MetadataLoader.ResultListener {

    final Audio442233   owner;
    final AudioItem       item;

	MetadataResultListener(Audio442233 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final void onResult(LoadResult loadResult) {

		owner.displayTrackInfo(item, loadResult);
	}

	@Override
	public final void onResponse(String lastHtml, int responseCode) {
		if(responseCode == -3  ||  responseCode == -1) {
			owner.lastHtml = lastHtml;
		}
	}
}
