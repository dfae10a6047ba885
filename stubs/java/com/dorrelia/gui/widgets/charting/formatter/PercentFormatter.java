// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// the percent formatter of pie slice labels.
package com.dorrelia.gui.widgets.charting.formatter;

import java.util.Locale;

public class PercentFormatter {
    public String format(float percent) {
        return String.format(Locale.US, "%.1f %%", percent);
    }
}
