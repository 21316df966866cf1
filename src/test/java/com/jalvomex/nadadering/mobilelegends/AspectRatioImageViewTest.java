/*
 * Checks AspectRatioImageView's measuring with a 200x100 drawable, so every expected size keeps a
 * 2:1 ratio. One test covers the three aspectRatioFlags values under plain measure specs. The
 * other places the view two levels below a FrameLayout carrying the id that relativeTo names, and
 * shows that the ancestor's size, scaled by the ratios and less the view's padding, caps the
 * result. view() builds a view from an attribute set, and measure() runs one measure pass and
 * reports it as "WxH".
 */
package com.jalvomex.nadadering.mobilelegends;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /**
   * Never taken through create; it only serves as the Context for the views.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).get();

  /**
   * A 200x100 drawable: by width (flags 1) the height follows the width, by height (flags 2) the
   * width follows the height, and by both (flags 3) it fits inside both bounds.
   */
  @Test
  public void measuresByWidthByHeightOrBoth() {
    // Width 300 exact with free height gives 300/2 = 150 high.
    assertEquals("300x150", measure(view(1, 1f, 1f), MeasureSpec.EXACTLY, 300, MeasureSpec.UNSPECIFIED, 0));
    // Height 120 exact gives width 240, which AT_MOST 1000 allows.
    assertEquals("240x120", measure(view(2, 1f, 1f), MeasureSpec.AT_MOST, 1000, MeasureSpec.EXACTLY, 120));
    // Inside 300x120 the height binds: 120 high needs 240 wide.
    assertEquals("240x120", measure(view(3, 1f, 1f), MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY, 120));
    // Inside 300x300 the width binds: 300 wide needs 150 high.
    assertEquals("300x150", measure(view(3, 1f, 1f), MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY, 300));
  }

  /**
   * With relativeTo an ancestor two levels up and ratios 0.5, half the ancestor's size, less the
   * view's padding, caps the drawable in width and in height: the ancestor's layout size when it
   * has one, else its measured size.
   */
  @Test
  public void relativeToAncestorCapsTheSize() {
    AspectRatioImageView view = view(3, 0.5f, 0.5f);
    view.setPadding(10, 10, 10, 10);
    FrameLayout ancestor = new FrameLayout(activity);
    // The id that every view() names in relativeTo, so this FrameLayout is the ancestor the cap is
    // taken from.
    ancestor.setId(android.R.id.content);
    FrameLayout parent = new FrameLayout(activity);
    ancestor.addView(parent);
    parent.addView(view);

    ancestor.setLayoutParams(new LayoutParams(400, 400));
    // Half of 400 is 200 on each side; less 20 of padding leaves 180, the drawable fits as 180x90,
    // and padding brings it back to 200x110.
    assertEquals("200x110", measure(view, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY, 300));
    // By width alone or by height alone, the capped side is the view's size on that side too.
    parent.removeView(view);
    AspectRatioImageView byWidth = view(1, 0.5f, 0.5f);
    byWidth.setPadding(10, 10, 10, 10);
    parent.addView(byWidth);
    assertEquals("200x110", measure(byWidth, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY, 300));
    parent.removeView(byWidth);
    AspectRatioImageView byHeight = view(2, 0.5f, 0.5f);
    byHeight.setPadding(10, 10, 10, 10);
    parent.addView(byHeight);
    // The height cap alone: 200 less 20 leaves 180 high, so 360 wide plus 20 gives 380x200.
    assertEquals("380x200", measure(byHeight, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY, 300));
    parent.removeView(byHeight);
    parent.addView(view);
    ancestor.setLayoutParams(new LayoutParams(400, 200));
    // Caps of 200x100 leave 180x80 for content; the height binds, giving 160x80, so 180x100 with
    // padding.
    assertEquals("180x100", measure(view, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY, 300));

    // MATCH_PARENT has no pixel size, so the cap now comes from the ancestor's last measured size.
    ancestor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    measure(ancestor, MeasureSpec.EXACTLY, 240, MeasureSpec.EXACTLY, 400);
    // Measured 240x400 caps the view at 120x200, leaving 100x180; the width binds, 100x50, so
    // 120x70.
    assertEquals("120x70", measure(view, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY, 300));
    measure(ancestor, MeasureSpec.EXACTLY, 360, MeasureSpec.EXACTLY, 80);
    // Measured 360x80 caps the view at 180x40, leaving 160x20; the height binds, 40x20, so 60x40.
    assertEquals("60x40", measure(view, MeasureSpec.EXACTLY, 300, MeasureSpec.EXACTLY, 300));
  }

  /**
   * The drawable's 200x100 intrinsic size is what sets the 2:1 ratio in every assertion.
   */
  private AspectRatioImageView view(int flags, float widthRatio, float heightRatio) {
    AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectRatioFlags, String.valueOf(flags))
        .addAttribute(R.attr.relativeTo, "@android:id/content")
        .addAttribute(R.attr.widthRatio, String.valueOf(widthRatio))
        .addAttribute(R.attr.heightRatio, String.valueOf(heightRatio))
        .build());
    GradientDrawable drawable = new GradientDrawable();
    drawable.setSize(200, 100);
    view.setImageDrawable(drawable);
    return view;
  }

  private static String measure(View view, int widthMode, int width, int heightMode, int height) {
    // Both specs are rebuilt on each call, so one view can be measured again under new bounds.
    view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }
}
