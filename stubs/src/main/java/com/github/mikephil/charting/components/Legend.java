// Stand-in for MPAndroidChart's Legend (not served): the chart measures one label per data set
// when it gets its data.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.FSize;

public class Legend extends ComponentBase {
    private FSize[] calculatedLabelSizes = new FSize[0];

    public FSize[] getCalculatedLabelSizes() {
        return calculatedLabelSizes;
    }

    public void setCalculatedLabelSizes(FSize[] sizes) {
        calculatedLabelSizes = sizes;
    }
}
