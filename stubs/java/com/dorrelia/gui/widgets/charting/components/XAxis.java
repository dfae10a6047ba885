// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// the x axis: label position, labels skipped between two shown, grid colour.
package com.dorrelia.gui.widgets.charting.components;

import android.graphics.Color;

public class XAxis extends Component {
    // Where the x axis draws its labels.
    public enum XAxisPosition {
        TOP_INSIDE
    }

    public XAxisPosition position;
    public int labelsToSkip;
    public int gridColor = Color.LTGRAY;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setLabelsToSkip(int skip) {
        labelsToSkip = skip;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void y() {
    }

    public void n() {
    }
}
