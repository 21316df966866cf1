package com.jalvomex.nadadering.mobilelegends;

final class ShowTrackDialogTask implements Runnable {

	final AudioItem item;
	final Audio442504 outer;

	ShowTrackDialogTask(Audio442504 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 from the item alone, leaving every looked-up field blank.
	 */
	@Override public void run() {
		outer.removeDialog(3);
		outer.removeTrackLookupResultCallbacks();
		outer.updateToastView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateShieldsButtons();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
