// Stand-in for MPAndroidChart's ILineDataSet (not served): the type of a line data set.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
