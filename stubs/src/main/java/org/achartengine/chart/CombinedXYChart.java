// Stand-in for achartengine's CombinedXYChart (not served): holds the dataset, the renderer and
// which chart type draws which series.
package org.achartengine.chart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class CombinedXYChart {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final XYCombinedChartDef[] chartDefinitions;

    public CombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, XYCombinedChartDef[] chartDefinitions) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.chartDefinitions = chartDefinitions;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    public static class XYCombinedChartDef {
        private final String type;
        private final int[] seriesIndex;

        public XYCombinedChartDef(String type, int... seriesIndex) {
            // The type is not checked here; achartengine rejects an unknown chart type.
            this.type = type;
            this.seriesIndex = seriesIndex;
        }
    }
}
