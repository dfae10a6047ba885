// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// a y axis: label position and axis line colour.
package com.dorrelia.gui.widgets.charting.components;

import android.graphics.Color;

public class YAxis extends Component {
    // Where a y axis draws its labels.
    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    public YAxisLabelPosition position;
    public int axisLineColor = Color.GRAY;

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public void setAxisLineColor(int color) {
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
