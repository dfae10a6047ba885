// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// line data: the x values, the data sets and the text style of the chart's labels.
package com.dorrelia.gui.widgets.charting.data;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    public final List<String> xVals;
    public final List<LineDataSet> dataSets = new ArrayList<LineDataSet>();
    public Typeface typeface;
    public float textSize = 10;

    public LineData(List<String> xVals) {
        this.xVals = xVals;
    }

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public void setValueTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /** Text size in sp. */
    public void setValueTextSize(float size) {
        textSize = size;
    }

    public void m() {
    }
}
