/*
 * Checks how AspectRatioImageView sizes itself under exact measure specs for a drawable of known
 * intrinsic size. With arFixMode "width" the width is kept and the height follows the image ratio,
 * and with "both" the image is fitted inside the box. With referenceViewId and widthRatio, a
 * matching ancestor caps the width. Each test builds the view from a Robolectric attribute set,
 * measures once and reads the measured size.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // A view built from layout attributes, showing a drawable of the given intrinsic size.
    private AspectRatioImageView view(AttributeSet attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        // A ShapeDrawable is used only for its settable intrinsic width and height, which give the
        // image ratio.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // Both specs are EXACTLY, so any measured size that differs from them comes from the
        // view's own measuring.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void fixedWidthTakesTheHeightFromTheImageRatio() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.arFixMode, "width").build(), 100, 50);
        // 100x50 is 2:1, so a fixed 300 px width gives 300 / 2 = 150 px of height, well under the
        // 1000 px offered.
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fixingBothFitsTheImageInsideTheBox() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.arFixMode, "both").build(), 200, 100);
        // A 2:1 image in a 300x300 box is bound by its width: 300 wide, 300 / 2 = 150 high.
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aReferencedAncestorCapsTheSizeByItsRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arFixMode, "both")
                .addAttribute(R.attr.referenceViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = view(attrs, 200, 100);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);

        // Half of the 400 px ancestor leaves 200 px of width: the image keeps its own 200x100.
        measure(view, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // In a window with no such ancestor the lookup ends at the root and nothing is capped.
        ancestor.removeView(view);
        // A plain activity's content has no view with the recycler id, so the search for it
        // reaches the window root.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
