// Stand-in for achartengine's BasicStroke (not served): a line's dash pattern.
package org.achartengine.renderer;

public class BasicStroke {
    public static final BasicStroke DASHED = new BasicStroke(new float[]{10, 10});

    private final float[] intervals;

    /**
     * Only the dash intervals; achartengine's also holds cap, join and miter.
     */
    private BasicStroke(float[] intervals) {
        this.intervals = intervals;
    }
}
