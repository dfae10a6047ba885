// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// pie data: the slice names, the data set and the style of the slice labels.
package com.dorrelia.gui.widgets.charting.data;

import android.graphics.Typeface;

import com.dorrelia.gui.widgets.charting.formatter.PercentFormatter;

import java.util.List;

public class PieData {
    public final List<String> xVals;
    public final PieDataSet dataSet;
    public PercentFormatter formatter;
    public Typeface typeface;
    public float textSize = 10;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public void setValueFormatter(PercentFormatter formatter) {
        this.formatter = formatter;
    }

    /** Text size in sp. */
    public void setValueTextSize(float size) {
        textSize = size;
    }

    public void setValueTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void l() {
    }
}
