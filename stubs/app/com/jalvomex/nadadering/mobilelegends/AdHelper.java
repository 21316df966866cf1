package com.jalvomex.nadadering.mobilelegends;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it takes the screens' load and restart
 * calls and shows no ad.
 */
public final class AdHelper {
  private AdHelper() {
  }

  /** Would load an ad into the screen's ad layout; it leaves the layout empty. */
  public static void loadAd(Activity activity, LinearLayout adLayout) {
  }

  /** Would restart the ads when a screen comes back; there are none. */
  public static void refresh() {
  }
}
