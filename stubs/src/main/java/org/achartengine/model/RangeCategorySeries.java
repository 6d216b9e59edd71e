// Stand-in for achartengine's RangeCategorySeries (not served): a list of min/max ranges.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class RangeCategorySeries {
    private final String title;
    private final List<double[]> ranges = new ArrayList<>();

    public RangeCategorySeries(String title) {
        this.title = title;
    }

    public void add(double min, double max) {
        ranges.add(new double[]{min, max});
    }

    /** Range i becomes two points at x = i + 1: its min and its max. */
    public XYSeries toXYSeries() {
        XYSeries series = new XYSeries(title, 0);
        for (int i = 0; i < ranges.size(); i++) {
            series.add(i + 1, ranges.get(i)[0]);
            series.add(i + 1, ranges.get(i)[1]);
        }
        return series;
    }
}
