package com.opentok.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class UnderlayView extends View {

    public UnderlayView(Context context, AspectRatioLayout parent) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }
}
