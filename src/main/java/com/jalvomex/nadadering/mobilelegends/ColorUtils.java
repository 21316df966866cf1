/*
 * Supplies the fallback label for the screens: its resource id, and its text, with the app name
 * used when a lookup fails.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.content.Context;

/**
 * The label the screens share when a track gives no text of its own: "Listening to <label>".
 */
public final class ColorUtils {
  private ColorUtils() {
  }

  /** The string resource of the default label: the app's name. */
  public static int getLabelResId(Context context) {
    // The context is not used; the result is always the app name's id.
    return R.string.app_name;
  }

  /** The text of a label resource; the app's name when the id is not a string. */
  public static String getLabel(Context context, int labelId) {
    try {
      return context.getString(labelId);
    } catch (android.content.res.Resources.NotFoundException e) {
      return context.getString(R.string.app_name);
    }
  }
}
