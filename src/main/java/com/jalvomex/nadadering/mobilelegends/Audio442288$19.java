package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442288$19
    implements Runnable
{

    final Audio442288 this$0;

    @Override
    public final void run()
    {
        // Dialog 3 is closed first.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio442288$19(Audio442288 audio)
    {
        this$0 = audio;
    }
}
