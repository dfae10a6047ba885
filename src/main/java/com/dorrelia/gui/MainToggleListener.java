/*
 * Boolean callback that refreshes all of vpnListScreen on every call and redraws the dashboard
 * chart only when the flag is true.
 */
package com.dorrelia.gui;

import com.dorrelia.api.callback.BooleanCallback;

final class MainToggleListener extends BooleanCallback {
    final MainActivity activity;

    MainToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBoolean(boolean flag) {
        this.activity.vpnListScreen.refreshAll();
        if(flag) {
            this.activity.dashboard.refreshChart();
        }
    }
}
