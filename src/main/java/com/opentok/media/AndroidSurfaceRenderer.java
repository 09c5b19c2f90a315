/*
 * Draws one ARGB pixel array per call onto a SurfaceHolder, stretched over the whole canvas; when
 * lockCanvas returns null, as while the surface is unavailable, the frame is skipped.
 */
package com.opentok.media;

import android.graphics.*;
import android.view.*;

public class AndroidSurfaceRenderer {

    private final SurfaceHolder holder;

    public AndroidSurfaceRenderer(SurfaceHolder holder) { this.holder = holder; }

    public void drawPixels(int[] pixels, int width, int height) {
        Canvas canvas = holder.lockCanvas();
        if (null != canvas) {
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
