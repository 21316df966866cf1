/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442489$19 implements Runnable {

    final Audio442489 owner;
    
    Audio442489$19(Audio442489 audio442489) {
        owner = audio442489;
    }

    @Override
    public final void run() {
    	
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
