// Stand-in for MPAndroidChart's ViewPortHandler (not served): the chart's content area and its
// zoom and pan. Zoom never goes below 1 and panning stays within the zoomed content.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF content = new RectF();
    private float scaleX = 1f, scaleY = 1f, transX, transY;

    public void setContentRect(float left, float top, float right, float bottom) {
        content.set(left, top, Math.max(left, right), Math.max(top, bottom));
        limit();
    }

    public RectF getContentRect() {
        return content;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getTransX() {
        return transX;
    }

    public float getTransY() {
        return transY;
    }

    /** Scales by the given factors keeping the screen point (x, y) in place. */
    public void zoom(float factorX, float factorY, float x, float y) {
        float newScaleX = Math.max(1f, scaleX * factorX);
        float newScaleY = Math.max(1f, scaleY * factorY);
        transX = x - content.left - (x - content.left - transX) * newScaleX / scaleX;
        transY = y - content.bottom + (content.bottom + transY - y) * newScaleY / scaleY;
        scaleX = newScaleX;
        scaleY = newScaleY;
        limit();
    }

    public void translate(float dx, float dy) {
        transX += dx;
        transY += dy;
        limit();
    }

    private void limit() {
        transX = Math.min(0f, Math.max(-content.width() * (scaleX - 1f), transX));
        transY = Math.max(0f, Math.min(content.height() * (scaleY - 1f), transY));
    }
}
