// Stand-in for the repackaged charting library (MPAndroidChart style, obfuscated names as called):
// a fill formatter: the y value down to which a line data set is filled.
package com.dorrelia.gui.widgets.charting.d;

import com.dorrelia.gui.widgets.charting.data.n;

public interface e {
    float a(n dataSet, com.dorrelia.gui.widgets.charting.f.f provider);
}
