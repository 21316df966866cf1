/*
 * Resolves theme attributes into resource ids and colours for the player bar, falling back to
 * black, or to a half-transparent active colour, when the theme has no value.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the player bar's colours.
 */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The resource id an attribute of the context's theme points at, or 0. */
  public static int getAttrResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // With resolveRefs false the raw value is kept, so only an attribute that points at a resource
    // gives its id; a literal colour gives 0.
    if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
      return value.data;
    }
    return 0;
  }

  /** The context under the given theme overlay. */
  public static Context getThemedContext(Context context, int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The primary text colour of a (themed) context. */
  public static int getTextColor(Context context) {
    TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
    // Recycling in finally returns the TypedArray to its pool even if getColor throws.
    try {
      return a.getColor(0, Color.BLACK);
    } finally {
      a.recycle();
    }
  }

  /**
   * The colour of items that are off: the themed context's secondary text colour, or the active
   * colour at half opacity when the theme gives none.
   */
  public static int getSecondaryTextColor(Context context, int activeColor) {
    // Keeps the RGB of activeColor and sets alpha to 0x80, so 0xFF336699 becomes 0x80336699.
    int fallback = (activeColor & 0x00FFFFFF) | 0x80000000;
    TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
    try {
      return a.getColor(0, fallback);
    } finally {
      a.recycle();
    }
  }

  /** The colour an attribute of the context's theme gives, or black. */
  public static int getAttrColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return Color.BLACK;
    }
    // A literal colour is returned as is; anything else, such as a colour state list, is looked up
    // by its resource id.
    if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      return value.data;
    }
    return context.getResources().getColor(value.resourceId);
  }
}
