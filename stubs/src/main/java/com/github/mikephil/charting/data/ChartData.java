// Stand-in for MPAndroidChart's ChartData (not served): x labels, data sets and value drawing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class ChartData {
    private final List<String> xVals;
    protected final List<DataSet> dataSets = new ArrayList<>();
    private float valueTextSize = 10f;
    private boolean drawValues = true;
    private DefaultValueFormatter valueFormatter;

    public ChartData(List<String> xVals, List<?> dataSets) {
        this.xVals = xVals;
        for (Object set : dataSets) {
            this.dataSets.add((DataSet) set);
        }
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public int getIndexOfDataSet(Object dataSet) {
        return dataSets.indexOf(dataSet);
    }

    /** In dp. */
    public void setValueTextSize(float size) {
        // Kept on this object, as are the two settings below; MPAndroidChart's ChartData instead
        // passes each of them to every data set it holds.
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setValueFormatter(DefaultValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public DefaultValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
