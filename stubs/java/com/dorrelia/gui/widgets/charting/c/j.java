// Stand-in for the repackaged charting library (MPAndroidChart style, obfuscated names as called):
// the x axis: label position, labels skipped between two shown, grid colour.
package com.dorrelia.gui.widgets.charting.c;

import android.graphics.Color;

public class j extends Component {
    public k position;
    public int labelsToSkip;
    public int gridColor = Color.LTGRAY;

    public void a(k position) {
        this.position = position;
    }

    public void b(int skip) {
        labelsToSkip = skip;
    }

    public void a(int color) {
        gridColor = color;
    }

    public void y() {
    }

    public void n() {
    }
}
