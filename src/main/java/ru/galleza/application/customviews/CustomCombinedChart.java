/*
 * Chart that always places the highlight marker at the centre of the view, not at the selected
 * entry.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class CustomCombinedChart extends CombinedChart {
    public CustomCombinedChart(Context context) {
        super(context);
    }

    public CustomCombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float[] getMarkerPosition(Entry e, Highlight highlight) {
        // The entry and highlight are ignored. Integer division rounds down before conversion, so
        // a 301 by 200 view gives {150, 100}.
        return new float[]{getWidth()/2, getHeight()/2};
    }
}
