/*
 * Full-size overlay with a centered progress spinner, which showLoadingView shows or sets GONE.
 */
package com.opentok.view;

import android.content.*;
import android.view.*;
import android.widget.*;

public class OverlayView extends FrameLayout {

    private final ProgressBar progressBar;

    public OverlayView(Context context) {
        super(context);
        // Match-parent params are set here so the overlay fills whatever parent it joins.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void showLoadingView(boolean show) { progressBar.setVisibility(show ? VISIBLE : GONE); }
}
