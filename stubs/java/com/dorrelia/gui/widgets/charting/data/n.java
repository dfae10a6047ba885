// Stand-in for the repackaged charting library (MPAndroidChart style, obfuscated names as called):
// a line data set: its entries, label, colours and fill formatter. The no-argument setters lost
// their argument in the obfuscation and carry nothing.
package com.dorrelia.gui.widgets.charting.data;

import android.graphics.Color;

import com.dorrelia.gui.widgets.charting.d.e;

import java.util.List;

public class n {
    public final List<Entry> entries;
    public final String label;
    public int lineColor = Color.BLACK;
    public int circleColor = Color.BLACK;
    public int circleHoleColor = Color.WHITE;
    public int fillColor = Color.BLACK;
    public e fillFormatter;

    public n(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void g(int color) {
        lineColor = color;
    }

    public void d(int color) {
        circleColor = color;
    }

    public void a(int color) {
        circleHoleColor = color;
    }

    public void h(int color) {
        fillColor = color;
    }

    public void a(e formatter) {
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
