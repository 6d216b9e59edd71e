// Stand-in for MPAndroidChart's ScatterChart (not served): only its point shapes are used.
package com.github.mikephil.charting.charts;

public class ScatterChart {

    public enum ScatterShape {
        CIRCLE, CIRCLE_ARROW_UP, CIRCLE_ARROW_DOWN
    }
}
