// Stand-in for achartengine's GraphicalView (not served): a plain view holding its chart, filled
// with the renderer's background colour when it asks for one.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.chart.CombinedXYChart;

public class GraphicalView extends View {
    private final CombinedXYChart chart;

    public GraphicalView(Context context, CombinedXYChart chart) {
        super(context);
        this.chart = chart;
        // The chart itself is never drawn; achartengine's view paints it in onDraw.
        if (chart.getRenderer().isApplyBackgroundColor()) {
            setBackgroundColor(chart.getRenderer().getBackgroundColor());
        }
    }
}
