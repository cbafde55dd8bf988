/*
 * Checks that AspectRatioImageView, given fit width|height and ratios of 0.5 of the content
 * ancestor, sizes itself within both that share and the offered size while keeping the drawable's
 * shape.
 */
package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void fitsDrawableIntoAncestorShareKeepingAspectRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fit, "width|height")
            .addAttribute(R.attr.parentId, "@android:id/content")
            .addAttribute(R.attr.widthRatio, "0.5")
            .addAttribute(R.attr.heightRatio, "0.5")
            .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        // A 200x100 drawable has a 2:1 shape, so fitting it into a 200x200 box gives 200 wide and
        // 100 high.
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // the ancestor with the id is 400x400, so half of it (200x200) bounds the 300x300 offered
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        // An extra FrameLayout sits between the view and the ancestor, so the id must be found
        // above the direct parent.
        ancestor.addView(parent);
        parent.addView(view);

        // AT_MOST 300 offers up to 300 in each direction, more than the 200 that the ancestor's
        // share allows.
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        view.measure(spec, spec);

        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
