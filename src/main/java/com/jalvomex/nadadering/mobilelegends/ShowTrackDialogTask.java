/*
 * On the thread it is posted to, removes dialog 3 and clears any pending track-info lookup on the
 * outer object. It then fills that object's track-info fields from the item alone, with the other
 * fields blanked, and shows dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class ShowTrackDialogTask implements Runnable {

	final AudioItem item;
	final Audio442192 outer;

	ShowTrackDialogTask(Audio442192 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override public void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.stopBlinking();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
