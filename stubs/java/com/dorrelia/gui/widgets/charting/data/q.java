// Stand-in for the repackaged charting library (MPAndroidChart style, obfuscated names as called):
// pie data: the slice names, the data set and the style of the slice labels.
package com.dorrelia.gui.widgets.charting.data;

import android.graphics.Typeface;

import com.dorrelia.gui.widgets.charting.d.f;

import java.util.List;

public class q {
    public final List<String> xVals;
    public final r dataSet;
    public f formatter;
    public Typeface typeface;
    public float textSize = 10;

    public q(List<String> xVals, r dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public void a(f formatter) {
        this.formatter = formatter;
    }

    /** Text size in sp. */
    public void a(float size) {
        textSize = size;
    }

    public void a(Typeface typeface) {
        this.typeface = typeface;
    }

    public void l() {
    }
}
