/*
 * Measures an AspectRatioImageView that holds a 200x100 bitmap under different adjust modes,
 * paddings and measure specs. Each test checks the resulting sizes against numbers worked out from
 * the 2:1 image.
 */
package com.mivovik.islamicringtonemp3offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with a 200x100 drawable, from the given attributes. */
    private AspectRatioImageView view(String adjust, String widthRatio) {
        // Every view names dashboard_list as its parentId; only the last test gives it an ancestor
        // with that id.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.parentId, "@id/dashboard_list")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST makes both numbers upper limits, not exact sizes.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void bothSidesScaleByTheSmallerRatio() {
        AspectRatioImageView view = view("both", "1");
        view.setPadding(10, 10, 10, 10);
        // With 10px padding the content is 300 wide, and 300 × 100/200 = 150 tall plus 20 of
        // padding gives the expected 170.
        measure(view, 320, 320);
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(170, view.getMeasuredHeight());
    }

    @Test
    public void oneAdjustedSideFollowsTheOther() {
        AspectRatioImageView width = view("width", "1");
        measure(width, 300, 1000);
        // In width mode, 300 wide gives 300 × 100/200 = 150 tall; in height mode, 50 tall gives 50
        // × 200/100 = 100 wide.
        assertEquals(150, width.getMeasuredHeight());
        AspectRatioImageView height = view("height", "1");
        measure(height, 1000, 50);
        assertEquals(100, height.getMeasuredWidth());
    }

    @Test
    public void anUnspecifiedHeightLimitsNothing() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        AspectRatioImageView both = view("both", "1");
        both.setPadding(10, 10, 10, 10);
        both.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.AT_MOST), unspecified);
        assertEquals(320, both.getMeasuredWidth());
        // With no height limit the width still decides, so the result is the same 320 × 170 as in
        // the AT_MOST case.
        assertEquals(170, both.getMeasuredHeight());
        AspectRatioImageView height = view("height", "1");
        height.setPadding(10, 10, 10, 10);
        height.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), unspecified);
        // Height mode with no height limit falls back to the bitmap's own size, so the view is 200
        // + 20 wide by 100 + 20 tall.
        assertEquals(220, height.getMeasuredWidth());
        assertEquals(120, height.getMeasuredHeight());
    }

    @Test
    public void theNamedAncestorCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.dashboard_list);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = view("both", "0.5");
        parent.addView(view);
        measure(view, 300, 300);
        // The 400-wide ancestor times a widthRatio of 0.5 gives 200, below the 300 allowed, and
        // the 2:1 image makes the view 100 tall.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
