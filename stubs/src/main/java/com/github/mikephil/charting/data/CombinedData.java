// Stand-in for MPAndroidChart's CombinedData (not served): line and scatter data on shared x
// labels. Its data sets are the line sets, then the scatter sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class CombinedData extends ChartData {
    private LineData lineData;
    private ScatterData scatterData;

    public CombinedData(List<String> xVals) {
        super(xVals, new ArrayList<>());
    }

    public void setData(LineData data) {
        lineData = data;
        collectDataSets();
    }

    public void setData(ScatterData data) {
        scatterData = data;
        collectDataSets();
    }

    public LineData getLineData() {
        return lineData;
    }

    public ScatterData getScatterData() {
        return scatterData;
    }

    private void collectDataSets() {
        dataSets.clear();
        for (ChartData data : new ChartData[]{lineData, scatterData}) {
            if (data != null) {
                dataSets.addAll(data.getDataSets());
            }
        }
    }
}
