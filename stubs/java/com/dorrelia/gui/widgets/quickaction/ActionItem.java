// Stand-in for the repackaged QuickAction popup library's ActionItem: one action of the popup,
// with its id, title, icon and the layout that shows it.
package com.dorrelia.gui.widgets.quickaction;

import android.graphics.drawable.Drawable;

public class ActionItem {
    final int actionId;
    final String title;
    final Drawable icon;
    final int layoutId;

    public ActionItem(int actionId, String title, Drawable icon, int layoutId) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
        this.layoutId = layoutId;
    }
}
