// Stand-in for MPAndroidChart's LineDataProvider (not served): the chart a fill is computed for.
package com.github.mikephil.charting.interfaces.dataprovider;

public interface LineDataProvider {
}
