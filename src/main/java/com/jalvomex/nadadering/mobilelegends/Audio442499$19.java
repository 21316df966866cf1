/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442499$19
  implements Runnable
{
  final Audio442499 outer;

  Audio442499$19(Audio442499 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
