/*
 * When run, removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Audio442186 owner;

    TrackInfoFailedRunnable(Audio442186 owner){
        this.owner= owner;
    }

    @Override
    public final void run(){
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG)
            .show();
    }

}
