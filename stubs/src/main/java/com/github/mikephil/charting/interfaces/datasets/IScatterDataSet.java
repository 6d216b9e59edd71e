// Stand-in for MPAndroidChart's IScatterDataSet (not served): the type of a scatter data set.
package com.github.mikephil.charting.interfaces.datasets;

public interface IScatterDataSet {
}
