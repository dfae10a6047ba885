// Stand-in for the repackaged charting library (MPAndroidChart style, obfuscated names as called):
// a y axis: label position and axis line colour.
package com.dorrelia.gui.widgets.charting.c;

import android.graphics.Color;

public class l extends Component {
    public n position;
    public int axisLineColor = Color.GRAY;

    public void a(n position) {
        this.position = position;
    }

    public void b(int color) {
        axisLineColor = color;
    }

    public void w() {
    }

    public void B() {
    }

    public void j() {
    }

    public void a() {
    }

    public void F() {
    }
}
