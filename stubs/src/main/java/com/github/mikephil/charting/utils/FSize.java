// Stand-in for MPAndroidChart's FSize (not served): a width and a height.
package com.github.mikephil.charting.utils;

public class FSize {
    public final float width;
    public final float height;

    public FSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
