// Stand-in for achartengine's XYSeriesRenderer (not served): holds how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color;
    private PointStyle pointStyle;
    private boolean fillPoints;
    private boolean displayChartValues;
    private int displayChartValuesDistance;
    private float chartValuesTextSize;
    private Paint.Align chartValuesTextAlign;
    private float chartValuesSpacing;
    private int chartValuesColor;
    private float chartValuesOffset;
    private float lineWidth;
    private BasicStroke stroke;
    private int annotationsColor;

    /**
     * These setters only store values that nothing reads, so no series is drawn from them, unlike
     * achartengine.
     */
    public void setColor(int color) { this.color = color; }

    public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }

    public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }

    public void setDisplayChartValues(boolean display) { this.displayChartValues = display; }

    public void setDisplayChartValuesDistance(int distance) { this.displayChartValuesDistance = distance; }

    public void setChartValuesTextSize(float textSize) { this.chartValuesTextSize = textSize; }

    public void setChartValuesTextAlign(Paint.Align align) { this.chartValuesTextAlign = align; }

    public void setChartValuesSpacing(float spacing) { this.chartValuesSpacing = spacing; }

    public void setChartValuesColor(int color) { this.chartValuesColor = color; }

    public void setChartValuesOffset(float offset) { this.chartValuesOffset = offset; }

    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }

    public void setStroke(BasicStroke stroke) { this.stroke = stroke; }

    public void setAnnotationsColor(int color) { this.annotationsColor = color; }
}
