/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as the toast's Context.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442180$19 implements Runnable
{
    final Audio442180 audio;

    Audio442180$19(final Audio442180 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
