package com.dorrelia.gui;

import com.dorrelia.api.callback.FlagCallback;

final class ProfileConfirmListener extends FlagCallback {
    final MainActivity activity;

    ProfileConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFlag(boolean flag) {
        if(flag) {
            // The menu is reloaded before switching to CONFIG, and the licence is then checked as on
            // an unlocked start. Declining finishes the activity.
            activity.vpnListScreen.loadProfiles();
            activity.showScreen(Screen.CONFIG);
            activity.verifyLicenseKey();
        } else {
            activity.finish();
        }
    }
}
