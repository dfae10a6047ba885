/*
 * Row value for one uid in the traffic list, filled by TrafficView.loadAppInfo; toString returns
 * packageName, which can be null.
 */
package com.dorrelia.gui;

import android.graphics.drawable.Drawable;

public final class AppTraffic {
    public String packageName;
    public String label;
    public Drawable icon;
    public String uid;
    final TrafficView owner;

    public AppTraffic(TrafficView owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return this.packageName;
    }
}
