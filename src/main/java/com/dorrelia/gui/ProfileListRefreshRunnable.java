/*
 * UI-thread task from ErrorDisplayListener that refreshes vpnListScreen with loginShown set to
 * true, then sets it back to false.
 */
package com.dorrelia.gui;

final class ProfileListRefreshRunnable implements Runnable {
    final ErrorDisplayListener outer;

    ProfileListRefreshRunnable(ErrorDisplayListener listener) {
        this.outer = listener;
    }

    @Override
    public final void run() {
        // loginShown is true only while both refresh calls run.
        outer.activity.loginShown = true;
        outer.activity.vpnListScreen.refreshAll();
        outer.activity.vpnListScreen.refreshList();
        outer.activity.loginShown = false;
    }
}
