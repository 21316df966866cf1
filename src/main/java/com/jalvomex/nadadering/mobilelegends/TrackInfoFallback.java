/*
 * Shows track info built only from the item, for when no metadata is available. It clears the
 * owner's pending task, blanks the metadata fields and opens dialog 2.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoFallback implements Runnable {
    TrackInfoFallback(Audio442501 audio, AudioItem item) {
      owner = audio;
      this.item = item;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      // Clearing these marks that no track-info request is outstanding.
      owner.pendingTask = null;
      owner.pendingItem = null;
      // In this class, showCurrentTime runs before showingTrackInfo is set to true.
      owner.showCurrentTime();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // The scroll position is reset so the new text starts at the top.
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }

    final Audio442501 owner;
    final AudioItem item;
  }
