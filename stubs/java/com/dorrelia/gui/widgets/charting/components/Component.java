// Stand-in for the repackaged charting library (MPAndroidChart style, names as called):
// what axes and the legend share: on or off, text colour and typeface.
package com.dorrelia.gui.widgets.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public class Component {
    public boolean enabled = true;
    public int textColor = Color.BLACK;
    public Typeface typeface;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
