// Stand-in for the repackaged charting library (MPAndroidChart style, obfuscated names as called):
// line data: the x values, the data sets and the text style of the chart's labels.
package com.dorrelia.gui.widgets.charting.data;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class m {
    public final List<String> xVals;
    public final List<n> dataSets = new ArrayList<n>();
    public Typeface typeface;
    public float textSize = 10;

    public m(List<String> xVals) {
        this.xVals = xVals;
    }

    public void a(n dataSet) {
        dataSets.add(dataSet);
    }

    public void a(Typeface typeface) {
        this.typeface = typeface;
    }

    /** Text size in sp. */
    public void a(float size) {
        textSize = size;
    }

    public void m() {
    }
}
