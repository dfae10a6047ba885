// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// a line data set: its entries, label, colours and fill formatter. The no-argument setters lost
// their argument in the obfuscation and carry nothing.
package com.dorrelia.gui.widgets.charting.data;

import android.graphics.Color;

import com.dorrelia.gui.widgets.charting.formatter.FillFormatter;

import java.util.List;

public class LineDataSet {
    public final List<Entry> entries;
    public final String label;
    public int lineColor = Color.BLACK;
    public int circleColor = Color.BLACK;
    public int circleHoleColor = Color.WHITE;
    public int fillColor = Color.BLACK;
    public FillFormatter fillFormatter;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        lineColor = color;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleColorHole(int color) {
        circleHoleColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setFillFormatter(FillFormatter formatter) {
        fillFormatter = formatter;
    }

    public void D() {
    }

    public void a() {
    }

    public void N() {
    }

    public void h() {
    }

    public void L() {
    }

    public void c() {
    }

    public void K() {
    }

    public void P() {
    }
}
