package com.opentok.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

// the audio-only placeholder: a plain dark grey panel
public class UnderlayView extends View {

    public UnderlayView(Context context, AspectRatioLayout parent) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }
}
