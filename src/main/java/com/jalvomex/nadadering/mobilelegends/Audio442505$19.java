/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442505$19
  implements Runnable
{

    Audio442505$19(Audio442505 audio442505)
    {
        audio = audio442505;
    }

    final Audio442505 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
