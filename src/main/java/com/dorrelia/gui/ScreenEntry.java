/*
 * Holds one navigation entry: its screen, title and views. The constructor applies the activity's
 * typeface to the title view and wires the button to show the entry's screen through
 * ScreenClickListener.
 */
package com.dorrelia.gui;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class ScreenEntry {
    final MainActivity activity;
    public LinearLayout container;
    public Screen screen;
    /**
     * Starts false, and nothing in this class changes it.
     */
    public boolean selected;
    public RelativeLayout button;
    public TextView titleView;
    public String title;

    public ScreenEntry(MainActivity activity, Screen screen, LinearLayout container, TextView titleView, RelativeLayout button, String title) {
        this.activity = activity;
        // This null is replaced by the container argument below.
        this.container = null;
        this.screen = screen;
        this.selected = false;
        this.container = container;
        this.button = button;
        this.titleView = titleView;
        this.title = title;
        // Either view may be null, and the step for that view is then skipped.
        if(titleView != null) {
            titleView.setTypeface(activity.getTypeface());
        }
        if(button != null) {
            button.setOnClickListener(new ScreenClickListener(this, activity, screen));
        }
    }
}
