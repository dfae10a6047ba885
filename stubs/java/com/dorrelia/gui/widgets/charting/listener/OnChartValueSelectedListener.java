// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// the selection listener: gets the entry of the tapped point.
package com.dorrelia.gui.widgets.charting.listener;

import com.dorrelia.gui.widgets.charting.data.Entry;

public interface OnChartValueSelectedListener {
    void onValueSelected(Entry entry);
}
