/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.widget.Toast;

final class Audio442191$19 implements Runnable {
  final Audio442191 owner;

  Audio442191$19(Audio442191 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
