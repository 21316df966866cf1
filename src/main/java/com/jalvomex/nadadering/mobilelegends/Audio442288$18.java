package com.jalvomex.nadadering.mobilelegends;

final class Audio442288$18
    implements Runnable
{

    final Audio442288 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // This is the same as the no-info case of the TrackInfoCallback: only the title and
        // description come from the item, and every other field is blanked before dialog 2 opens.
        this$0.removeDialog(3);
        this$0.loadTask = null;
        this$0.pendingItem = null;
        this$0.stopBlink();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio442288$18(Audio442288 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
