/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, optionally bounded by
 * a named ancestor view. The constructor reads the mode bits, the ratios and the ancestor id from
 * styled attributes once. onMeasure turns the incoming specs into a content box. When an ancestor
 * id and a non-unit ratio are set, it shrinks that box to a fraction of the ancestor's size. It
 * then derives the free dimension from the drawable's intrinsic size and passes exact specs to
 * ImageView.onMeasure, using the default measuring for any case it can't size this way.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final int relativeToId;
	private final boolean measureByWidth;
	private final boolean measureByHeight;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a bit set: value 1 sizes by width, 2 sizes by height, and 3 sets both,
		// which fits the drawable inside the box.
		this.measureByWidth = (a.getInt(0, 0) & 1) == 1;
		this.measureByHeight = (a.getInt(0, 0) & 2) == 2;
		// -1 means no ancestor, and onMeasure then skips the ancestor cap.
		this.relativeToId = a.getResourceId(2, -1);
		// Both ratios default to 1, and with both at 1 the cap is skipped even when an ancestor id
		// is set.
		this.widthRatio = a.getFloat(3, 1);
		this.heightRatio = a.getFloat(1, 1);
		a.recycle();
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);
		int actualPaddingWidth = getPaddingLeft() + getPaddingRight();
		int actualPaddingHeight = getPaddingTop() + getPaddingBottom();
		// The available content size is the spec size less padding, kept as a double so the ratio
		// math below isn't truncated.
		double calculatedWidth = MeasureSpec.getSize(widthMeasureSpec) - actualPaddingWidth;
		double calculatedHeight = MeasureSpec.getSize(heightMeasureSpec) - actualPaddingHeight;
		View relativeView = null;
		if (relativeToId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// walk up the hierarchy to the ancestor the ratios refer to
			View parent = null;
			View current = (View) getParent();
			// Stops at the first ancestor whose id matches; if none matches, the loop runs out at
			// the top and no cap applies.
			while (parent == null && current != null) {
				if (current.getId() == relativeToId) {
					parent = current;
				} else {
					current = (View) current.getParent();
				}
			}
			if (parent != null && (relativeView = parent) != null) {
				ViewGroup.LayoutParams rlp = relativeView.getLayoutParams();
				if (rlp != null) {
					// A positive layout width is used as it is; MATCH_PARENT and WRAP_CONTENT are
					// negative constants, so the ancestor's last measured width is used instead.
					// Example: an ancestor 1000 px wide, widthRatio 0.5 and padding 20 give newW
					// 480, which replaces calculatedWidth only if that was larger.
					double rx = rlp.width > 0 ? rlp.width : relativeView.getMeasuredWidth();
					double newW = rx * widthRatio - actualPaddingWidth;
					double ry = rlp.height > 0 ? rlp.height : relativeView.getMeasuredHeight(); 
					double newH = ry * heightRatio - actualPaddingHeight;
					if (newW > 0 && calculatedWidth > newW) {
						calculatedWidth = newW;
					}
					if (newH > 0 && calculatedHeight > newH) {
						calculatedHeight = newH;
					}
				}
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (measureByWidth && measureByHeight) {
				double intrinsicW = d.getIntrinsicWidth();
				double intrinsicH = d.getIntrinsicHeight();
				// A drawable without an intrinsic size reports a non-positive value, so it falls
				// back to the default measuring.
				if (intrinsicW > 0 && intrinsicH > 0) {
					double rw = calculatedWidth / intrinsicW;
					double rh = calculatedHeight / intrinsicH;
					// Example: a 300 by 200 box and a 100 by 100 drawable give rw 3 and rh 2; the
					// smaller scale, 2, yields 200 by 200 plus padding, so neither side exceeds
					// the box. Adding 0.5 before the int cast rounds to the nearest pixel.
					double r = Math.min(Math.abs(rw), Math.abs(rh));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicW * r + 0.5) + actualPaddingWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int)(intrinsicH * r + 0.5) + actualPaddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (measureByWidth) {
				double i = d.getIntrinsicWidth();
				if (i > 0) {
					// Height follows width: a 300 px box and a 150 by 100 drawable give h = 300 *
					// 100 / 150 = 200.
					double h = calculatedWidth * d.getIntrinsicHeight() / i;
					super.onMeasure(cappedSpec(widthMeasureSpec, calculatedWidth, actualPaddingWidth), MeasureSpec.makeMeasureSpec(
							(int)(h + 0.5) + actualPaddingHeight, 
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (measureByHeight) {
				double i = d.getIntrinsicHeight();
				if (i > 0) {
					// Mirror of the width case, with the width derived from the available height.
					double w = calculatedHeight * d.getIntrinsicWidth() / i;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + actualPaddingWidth, 
							MeasureSpec.EXACTLY), cappedSpec(heightMeasureSpec, calculatedHeight, actualPaddingHeight));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }

	/** The given spec, or an exact one for the calculated size when the ancestor cap made it smaller. */
	private static int cappedSpec(int measureSpec, double calculated, int padding) {
		// Example: spec size 400, padding 20 and calculated 300 give 300 < 380, so the result is
		// an exact 320 spec; when calculated is not smaller, the original spec passes through with
		// its mode unchanged.
		return calculated < MeasureSpec.getSize(measureSpec) - padding
				? MeasureSpec.makeMeasureSpec((int)(calculated + 0.5) + padding, MeasureSpec.EXACTLY)
				: measureSpec;
	}
	
	
}
