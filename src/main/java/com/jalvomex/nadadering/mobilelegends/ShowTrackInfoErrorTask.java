/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched; the
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class ShowTrackInfoErrorTask
implements Runnable {
   
    final Audio442483 owner;

    ShowTrackInfoErrorTask(Audio442483 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
