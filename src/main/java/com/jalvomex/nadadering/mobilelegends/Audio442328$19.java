/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442328$19 implements Runnable {
    final Audio442328 screen;

    Audio442328$19(Audio442328 audio442328) {
        this.screen = audio442328;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
