// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// what a line chart offers its fill formatter (the chart itself).
package com.dorrelia.gui.widgets.charting.interfaces;

public interface LineDataProvider {
}
