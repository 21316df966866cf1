package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure to the user with a toast.
 */
final class TrackInfoErrorTask implements Runnable {
    final AndromoActivity outerClassInstance;
    
    TrackInfoErrorTask(final AndromoActivity outerInstance) {
        outerClassInstance = outerInstance;
    }

    @Override
    public final void run() {
        outerClassInstance.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outerClassInstance, R.string.unable_to_get_track_info, 1).show();
    }
    
}
