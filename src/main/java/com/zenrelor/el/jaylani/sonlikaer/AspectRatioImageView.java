/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the styled attributes once into
 * final fields. onMeasure takes the content space from the measure specs minus padding and shrinks
 * it toward the ancestor limit. It then picks a sizing case from the fix bits and hands EXACTLY
 * specs to ImageView.onMeasure, falling back to default measuring when there is no drawable or no
 * usable intrinsic size.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	// =================================================================
	// DATA MEMBER DECLARATIONS
	// =================================================================
	private final boolean fixWidth, fixHeight;
	/**
	 * Scale factors applied to the ancestor's size; both default to 1, and at 1/1 no ancestor
	 * limit is applied even if a reference id is set.
	 */
	private final double widthRatio, heightRatio;
	/**
	 * View.NO_ID when the attribute is absent, which turns off the ancestor search.
	 */
	private final int referenceViewId;
	
	// =================================================================
	// INSTANCE METHOD DEFINITIONS
	// =================================================================
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The TypedArray is read into the final fields and then recycled, so nothing may read it
		// after the recycle call.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 fixes the width, bit 2 fixes the height
		int fixMode = attributes.getInt(R.styleable.AspectRatioImageView_arFixMode, 0);
		// Example: fixMode 3 sets both flags, 1 only fixWidth, 2 only fixHeight, and the default 0
		// leaves default measuring.
		this.fixWidth = (fixMode & 1) == 1;
		this.fixHeight = (fixMode & 2) == 2;
		this.referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hPadding = getPaddingLeft() + getPaddingRight(),
				vPadding = getPaddingTop() + getPaddingBottom();
		
		double maxW, maxH;
		// The spec mode is ignored, so the spec size serves as the limit whether the mode is
		// EXACTLY, AT_MOST or UNSPECIFIED.
		maxW = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		maxH = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		if (referenceViewId != View.NO_ID &&
				(widthRatio != 1 || heightRatio != 1)) {
			
			// Limit the size to a fraction of the referenced ancestor
			for (View v = getParent() instanceof View ? (View) getParent() : null; v != null;
					v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				// Only the nearest ancestor with the id is used; if none matches, maxW and maxH
				// stay unchanged.
				if (v.getId() == referenceViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp == null) break;
					
					// A positive layout size wins; MATCH_PARENT and WRAP_CONTENT are negative, so
					// the measured size is used instead. Example: lp.width 400, widthRatio 0.5,
					// hPadding 20 gives w = 180.
					double w = (
							lp.width > 0 ?
									lp.width :
									v.getMeasuredWidth()
							) * widthRatio - hPadding,
							h = (
									lp.height > 0 ?
											lp.height :
											v.getMeasuredHeight()
									) * heightRatio - vPadding;
					// Limits only shrink the space; a non-positive result, such as from an
					// unmeasured ancestor, is skipped.
					if (w > 0 && maxW > w) maxW = w;
					if (h > 0 && maxH > h) maxH = h;
					
					break;
				}
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			// Uniform scale to fit both bounds. Example: drawable 200x100, maxW 300, maxH 90 gives
			// wR 1.5, hR 0.9, ratio 0.9, so the content is 180x90 plus padding.
			if (fixWidth && fixHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				
				if (w > 0 && h > 0) {
					double wR = Math.abs(maxW / w);
					double hR = Math.abs(maxH / h);
					
					double ratio = Math.min(wR, hR);
					
					// Adding .5 before the int cast rounds non-negative values to the nearest
					// pixel.
					int width = hPadding + (int) (ratio * w + .5);
					int height = vPadding + (int) (ratio * h + .5);
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height,
									MeasureSpec.EXACTLY)
					);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (fixWidth) {
				// Only the height is forced. The width spec passes through unchanged, and the
				// height follows maxW, e.g. 200x100 with maxW 300 gives 150 plus vPadding.
				double w = d.getIntrinsicWidth();
				
				if (w > 0) {
					double h = d.getIntrinsicHeight();
					int height = vPadding + (int) (.5 + (maxW * h) / w);
					
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(height,
									MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (fixHeight) {
				// Mirror of the width case: the height spec passes through, and the width is maxH
				// times the intrinsic width over height.
				double h = d.getIntrinsicHeight();
				
				if (h > 0) {
					double w = d.getIntrinsicWidth();
					int width = hPadding + (int) (.5 + (maxH * w) / h);
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	// =================================================================
}
