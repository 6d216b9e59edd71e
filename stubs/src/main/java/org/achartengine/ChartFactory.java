// Stand-in for achartengine's ChartFactory (not served): wraps a combined chart in a view.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.CombinedXYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, CombinedXYChart.XYCombinedChartDef[] types) {
        // No parameter check; achartengine throws IllegalArgumentException on null arguments.
        return new GraphicalView(context, new CombinedXYChart(dataset, renderer, types));
    }
}
