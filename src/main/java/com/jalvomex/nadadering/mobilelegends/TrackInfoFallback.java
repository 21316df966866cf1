package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoFallback implements Runnable {
    TrackInfoFallback(Audio442501 audio, AudioItem item) {
      owner = audio;
      this.item = item;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      Audio442501.clearTrackInfo(owner);
      // In this class, refreshTrackInfoState runs before showingTrackInfo is set to true.
      Audio442501.refreshTrackInfoState(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio442501.updateTrackInfoViews(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }

    final Audio442501 owner;
    final AudioItem item;
  }
