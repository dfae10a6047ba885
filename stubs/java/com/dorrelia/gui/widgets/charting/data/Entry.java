// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// one value at an x index.
package com.dorrelia.gui.widgets.charting.data;

public class Entry {
    public final float value;
    public final int xIndex;

    public Entry(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }

    /** The x index. */
    public int getXIndex() {
        return xIndex;
    }
}
