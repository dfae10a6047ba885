// Stand-in for the repackaged charting library (MPAndroidChart style, obfuscated names as called):
// where a y axis draws its labels.
package com.dorrelia.gui.widgets.charting.c;

public enum n {
    OUTSIDE_CHART
}
