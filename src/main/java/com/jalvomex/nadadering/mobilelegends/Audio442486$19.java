package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442486$19
        implements Runnable
{
    final Audio442486 audio;

    Audio442486$19(Audio442486 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
