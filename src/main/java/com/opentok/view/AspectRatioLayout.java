/*
 * Centers its children in the largest box of the given width-to-height ratio that fits the bounds.
 */
package com.opentok.view;

import android.content.*;
import android.view.*;

public class AspectRatioLayout extends ViewGroup {

    private final double ratio;

    public AspectRatioLayout(Context context, View content, double ratio) {
        super(context);
        this.ratio = ratio;
        addView(content);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // E.g. 1000x500 bounds at ratio 4/3 give a 666x499 box at left 167, top 0.
        int width = (int) Math.min(r - l, (b - t) * ratio);
        int height = (int) (width / ratio);
        int left = (r - l - width) / 2;
        int top = (b - t - height) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            // Children are measured exactly to the box before being placed in it.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            getChildAt(i).layout(left, top, left + width, top + height);
        }
    }

    public void assertAspectRatio() { requestLayout(); }
}
