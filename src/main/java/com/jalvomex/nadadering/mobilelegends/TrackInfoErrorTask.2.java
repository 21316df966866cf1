/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final AndromoActivity outerClassInstance;
    
    TrackInfoErrorTask(final AndromoActivity outerInstance) {
        outerClassInstance = outerInstance;
    }

    @Override
    public final void run() {
        outerClassInstance.removeDialog(3);
        Toast.makeText(outerClassInstance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
