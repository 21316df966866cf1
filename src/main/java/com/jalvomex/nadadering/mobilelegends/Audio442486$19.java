/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442486$19
        implements Runnable
{
    final Audio442486 audio;

    Audio442486$19(Audio442486 audio442486)
    {
        audio = audio442486;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
