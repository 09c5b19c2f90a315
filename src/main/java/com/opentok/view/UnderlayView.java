/*
 * Plain view with a dark grey background.
 */
package com.opentok.view;

import android.content.*;
import android.graphics.*;
import android.view.*;

public class UnderlayView extends View {

    public UnderlayView(Context context, AspectRatioLayout parent) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }
}
