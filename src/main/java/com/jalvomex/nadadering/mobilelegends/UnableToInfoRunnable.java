package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the info dialog.
 */
final class UnableToInfoRunnable implements Runnable {

    final Audio442189 ai;

    /**
     * Creates an UnableToInfoRunnable with objects captured at the time the runnable is created.
     *
     * @param ai The owner.
     */
    UnableToInfoRunnable(Audio442189 ai) {
        this.ai = ai;
    }

    @Override
    public final void run() {
        ai.removeDialog(3);
        Toast.makeText(ai, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
