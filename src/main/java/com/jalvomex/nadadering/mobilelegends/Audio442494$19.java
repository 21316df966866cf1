/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as context.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442494$19
  implements Runnable
{
  final Audio442494 owner;
  
  Audio442494$19(Audio442494 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
