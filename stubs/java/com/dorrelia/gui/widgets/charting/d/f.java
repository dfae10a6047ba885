// Stand-in for the repackaged charting library (MPAndroidChart style, obfuscated names as called):
// the percent formatter of pie slice labels.
package com.dorrelia.gui.widgets.charting.d;

import java.util.Locale;

public class f {
    public String format(float percent) {
        return String.format(Locale.US, "%.1f %%", percent);
    }
}
