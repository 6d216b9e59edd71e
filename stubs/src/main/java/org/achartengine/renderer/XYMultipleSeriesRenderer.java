// Stand-in for achartengine's XYMultipleSeriesRenderer (not served): holds the chart-wide
// settings, the x labels and one renderer per series.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private double xAxisMin, xAxisMax, yAxisMin, yAxisMax;
    private boolean showAxeY = true;
    private double[] panLimits;
    private boolean applyBackgroundColor;
    private int backgroundColor;
    private int marginsColor;
    private final TreeMap<Double, String> xTextLabels = new TreeMap<>();
    private float axisTitleTextSize, chartTitleTextSize, labelsTextSize;
    private boolean zoomXEnabled, zoomYEnabled, panXEnabled, panYEnabled;
    private boolean inScroll;
    private boolean showLegend = true;
    private float pointSize;
    private double barSpacing;
    private float barWidth;
    private int[] margins;
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();

    /**
     * Apart from the background pair that GraphicalView reads, these setters only store values
     * nothing reads, so they change nothing on screen; in achartengine they steer the drawing.
     */
    public void setXAxisMin(double min) { xAxisMin = min; }

    public void setXAxisMax(double max) { xAxisMax = max; }

    public void setYAxisMin(double min) { yAxisMin = min; }

    public void setYAxisMax(double max) { yAxisMax = max; }

    public void setShowAxeY(boolean show) { showAxeY = show; }

    public void setPanLimits(double[] panLimits) { this.panLimits = panLimits; }

    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }

    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }

    public void setBackgroundColor(int color) { backgroundColor = color; }

    public int getBackgroundColor() { return backgroundColor; }

    public void setMarginsColor(int color) { marginsColor = color; }

    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }

    public void setAxisTitleTextSize(float textSize) { axisTitleTextSize = textSize; }

    public void setChartTitleTextSize(float textSize) { chartTitleTextSize = textSize; }

    public void setLabelsTextSize(float textSize) { labelsTextSize = textSize; }

    public void setZoomEnabled(boolean x, boolean y) { zoomXEnabled = x; zoomYEnabled = y; }

    public void setPanEnabled(boolean x, boolean y) { panXEnabled = x; panYEnabled = y; }

    public void setInScroll(boolean inScroll) { this.inScroll = inScroll; }

    public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }

    public void setPointSize(float pointSize) { this.pointSize = pointSize; }

    public void setBarSpacing(double barSpacing) { this.barSpacing = barSpacing; }

    public void setBarWidth(float barWidth) { this.barWidth = barWidth; }

    public void setMargins(int[] margins) { this.margins = margins; }

    public void addSeriesRenderer(XYSeriesRenderer renderer) { seriesRenderers.add(renderer); }
}
