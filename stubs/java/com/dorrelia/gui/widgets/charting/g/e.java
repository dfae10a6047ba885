// Stand-in for the repackaged charting library (MPAndroidChart style, obfuscated names as called):
// the selection listener: gets the entry of the tapped point.
package com.dorrelia.gui.widgets.charting.g;

import com.dorrelia.gui.widgets.charting.data.Entry;

public interface e {
    void a(Entry entry);
}
