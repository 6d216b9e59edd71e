// Stand-in for MPAndroidChart's Transformer (not served): maps values (x index, y value) to
// pixels through the value ranges and the view port's zoom and pan.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private float xMin, xRange = 1f, yMin, yRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /**
     * The arguments come as x minimum, x range, y minimum, y range, while MPAndroidChart's
     * Transformer.prepareMatrixValuePx takes x minimum, x range, y range, y minimum.
     */
    public void prepareMatrixValuePx(float xMin, float xRange, float yMin, float yRange) {
        this.xMin = xMin;
        this.xRange = xRange;
        this.yMin = yMin;
        this.yRange = yRange;
    }

    /** Transforms the x/y pairs in pts from values to pixels, in place. */
    public void pointValuesToPixel(float[] pts) {
        RectF content = viewPortHandler.getContentRect();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = content.left + (pts[i] - xMin) / xRange * content.width() * viewPortHandler.getScaleX() + viewPortHandler.getTransX();
            pts[i + 1] = content.bottom - (pts[i + 1] - yMin) / yRange * content.height() * viewPortHandler.getScaleY() + viewPortHandler.getTransY();
        }
    }
}
