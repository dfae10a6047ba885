// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// a fill formatter: the y value down to which a line data set is filled.
package com.dorrelia.gui.widgets.charting.formatter;

import com.dorrelia.gui.widgets.charting.data.LineDataSet;
import com.dorrelia.gui.widgets.charting.interfaces.LineDataProvider;

public interface FillFormatter {
    float getFillLinePosition(LineDataSet dataSet, LineDataProvider provider);
}
