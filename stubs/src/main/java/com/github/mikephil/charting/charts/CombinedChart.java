// Stand-in for MPAndroidChart's CombinedChart (not served): a View keeping what the app sets
// (data, axes, legend, marker, listeners, zoom); it draws no chart, only the marker at each
// highlighted entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.FSize;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class CombinedChart extends View implements LineDataProvider {
    private CombinedData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Transformer transformer = new Transformer(viewPortHandler);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChartTouchListener touchListener;
    private OnChartGestureListener gestureListener;
    private MarkerView markerView;
    private Highlight[] highlighted;
    private String description = "";
    private float extraBottomOffset;
    private boolean dragEnabled = true, scaleXEnabled = true, scaleYEnabled = true, pinchZoom;
    private boolean doubleTapToZoomEnabled = true, highlightPerDragEnabled = true, highlightPerTapEnabled = true;

    public CombinedChart(Context context) {
        super(context);
        touchListener = new ChartTouchListener(this);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchListener = new ChartTouchListener(this);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchListener = new ChartTouchListener(this);
    }

    public void setData(CombinedData data) {
        this.data = data;
        float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (DataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                yMin = Math.min(yMin, e.getVal());
                yMax = Math.max(yMax, e.getVal());
            }
        }
        if (yMin > yMax) {
            yMin = 0f;
            yMax = 1f;
        }
        float pad = yMax > yMin ? (yMax - yMin) * 0.1f : 1f;
        transformer.prepareMatrixValuePx(-0.5f, data.getXVals().size(), yMin - pad, yMax - yMin + 2 * pad);

        paint.setTextSize(legend.getTextSize());
        List<DataSet> sets = data.getDataSets();
        FSize[] sizes = new FSize[sets.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = new FSize(paint.measureText(String.valueOf(sets.get(i).getLabel())), paint.descent() - paint.ascent());
        }
        legend.setCalculatedLabelSizes(sizes);
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Ignores which axis is asked for, since both axes share one transformer; MPAndroidChart keeps
     * a transformer for each axis.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return transformer;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /**
     * Kept but never drawn, whereas MPAndroidChart draws the description on the chart.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /** In dp. */
    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return gestureListener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /**
     * The scale flags and pinch zoom are only stored here, and no pinch gesture zooms the chart;
     * in MPAndroidChart they govern pinch scaling.
     */
    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return doubleTapToZoomEnabled;
    }

    /**
     * Stored but never read, so dragging never highlights here, unlike MPAndroidChart.
     */
    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return highlightPerTapEnabled;
    }

    /** Zooms by the given factors around the pixel point (x, y). */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        viewPortHandler.zoom(scaleX, scaleY, x, y);
        invalidate();
    }

    /** The chart's zoom on the x axis (1 when not zoomed). */
    @Override
    public float getScaleX() {
        return viewPortHandler.getScaleX();
    }

    public boolean valuesToHighlight() {
        return highlighted != null && highlighted.length > 0;
    }

    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    public void highlightValue(Highlight high) {
        highlightValues(high == null ? null : new Highlight[]{high});
    }

    /** The highlightable entry nearest to the pixel point (x, y), or null. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (data == null) {
            return null;
        }
        Highlight nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        List<DataSet> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            if (!sets.get(i).isHighlightEnabled()) {
                continue;
            }
            for (Entry e : sets.get(i).getYVals()) {
                float[] pos = toPixel(e);
                float distance = (pos[0] - x) * (pos[0] - x) + (pos[1] - y) * (pos[1] - y);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = new Highlight(e.getXIndex(), i);
                }
            }
        }
        return nearest;
    }

    /** Where the marker of a highlighted entry is drawn: the entry's pixel position. */
    protected float[] getMarkerPosition(Entry e, Highlight highlight) {
        return toPixel(e);
    }

    private float[] toPixel(Entry e) {
        float[] pos = {e.getXIndex(), e.getVal()};
        transformer.pointValuesToPixel(pos);
        return pos;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchListener.onTouch(this, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateContentRect();
    }

    private void updateContentRect() {
        float side = Utils.convertDpToPixel(10f);
        float bottom = side + Utils.convertDpToPixel(extraBottomOffset);
        if (xAxis.isEnabled()) {
            bottom += xAxis.getYOffset() + 2 * xAxis.getTextSize();
        }
        viewPortHandler.setContentRect(side, side, getWidth() - side, getHeight() - bottom);
    }

    /**
     * Draws no data, axes, grid or legend, only the markers; MPAndroidChart renders the whole
     * chart here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        updateContentRect();
        drawMarkers(canvas);
    }

    private void drawMarkers(Canvas canvas) {
        if (markerView == null || !valuesToHighlight()) {
            return;
        }
        List<DataSet> sets = data.getDataSets();
        for (Highlight high : highlighted) {
            if (high.getDataSetIndex() < 0 || high.getDataSetIndex() >= sets.size()) {
                continue;
            }
            for (Entry e : sets.get(high.getDataSetIndex()).getYVals()) {
                if (e.getXIndex() == high.getXIndex()) {
                    markerView.refreshContent(e, high);
                    markerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
                    float[] pos = getMarkerPosition(e, high);
                    markerView.draw(canvas, pos[0], pos[1]);
                    break;
                }
            }
        }
    }
}
