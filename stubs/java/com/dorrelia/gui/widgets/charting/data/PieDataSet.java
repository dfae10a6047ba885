// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// a pie data set: the slice entries and their colours.
package com.dorrelia.gui.widgets.charting.data;

import android.graphics.Color;

import java.util.Collections;
import java.util.List;

public class PieDataSet {
    public final List<Entry> entries;
    public final String label;
    public List<Integer> colors = Collections.singletonList(Color.GRAY);

    public PieDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void a() {
    }

    public void c() {
    }
}
