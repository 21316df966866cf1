package com.jalvomex.nadadering.mobilelegends;

final class Audio442288$17
    implements TrackInfoCallback
{

    final Audio442288 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 and the progress indicator are cleared before dialog 2 opens. With null info,
        // artist, album and year are blanked so values from an earlier track are not shown.
        this$0.removeDialog(3);
        this$0.loadTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.stopBlink();
        this$0.showDialog(2);
    }

    Audio442288$17(Audio442288 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
