/*
 * Fills the owner's track-info fields when metadata arrives. The title and description come from
 * the item; artist, album and year come from trackInfo, or are blank when it is null.
 */
package com.jalvomex.nadadering.mobilelegends;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    TrackInfoReadyCallback(Audio442501 audio, AudioItem item) {
      owner = audio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      Audio442501.clearTrackInfo(owner);
      owner.trackInfoTitle = item.title;
      if(trackInfo != null) {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
      } else {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // Views are refreshed only after every field is set, and before the showing flag and state
      // refresh.
      Audio442501.updateTrackInfoViews(owner);
      owner.showingTrackInfo = true;
      Audio442501.refreshTrackInfoState(owner);
      // Dialog 2 opens last, after the fields, views and state are all up to date.
      owner.showDialog(2);
    }

    final Audio442501 owner;
    final AudioItem item;
  }
