// Stand-in for the repackaged charting library (MPAndroidChart style, obfuscated names as called):
// where the x axis draws its labels.
package com.dorrelia.gui.widgets.charting.c;

public enum k {
    TOP_INSIDE
}
