/*
 * Ends a failed track info request by removing dialog 3 and showing the unable_to_get_track_info
 * message as a long toast.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442335$19
  implements Runnable
{
  private final Audio442335 activity;
  
  Audio442335$19(Audio442335 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed before the toast.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
