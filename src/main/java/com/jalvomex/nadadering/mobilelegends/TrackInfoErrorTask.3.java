package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

/**
 * Closes the fetching dialog and tells the user that the track info
 * could not be loaded.
 *
 */
final class TrackInfoErrorTask implements Runnable 
{
    private final Audio442496 owner;

    TrackInfoErrorTask(final Audio442496 owner) 
    {
        this.owner = owner;
    }

    @Override
    public final void run() 
    {
        // Only dialog 3 is closed; no track info screen is shown on this path.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
