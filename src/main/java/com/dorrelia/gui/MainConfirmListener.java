/*
 * Flag callback for MainActivity: true opens the CONFIG screen and then starts licence key
 * verification, while false finishes the activity.
 */
package com.dorrelia.gui;

import com.dorrelia.api.callback.FlagCallback;

final class MainConfirmListener extends FlagCallback {
    final MainActivity activity;

    MainConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFlag(boolean flag) {
        if(flag) {
            activity.showScreen(Screen.CONFIG);
            activity.verifyLicenseKey();
        } else {
            activity.finish();
        }
    }
}
