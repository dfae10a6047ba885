/*
 * Finishes turning screen lock off after the confirmation screen. When confirmed, it disables the
 * lock, sets both the stored pattern and PIN to empty strings and saves; when not confirmed, the
 * settings stay unchanged. Either way it returns to the MORE screen and refreshes the whole menu
 * so the switch shows the stored state.
 */
package com.dorrelia.gui;

import com.dorrelia.api.VpnMessageException;
import com.dorrelia.api.callback.FlagCallback;
import com.dorrelia.api.model.GlobalSettings;

final class ScreenLockDisableCallback extends FlagCallback {
    final ScreenLockCheckedListener listener;

    ScreenLockDisableCallback(ScreenLockCheckedListener screenLockCheckedListener) {
        this.listener = screenLockCheckedListener;
    }

    @Override
    public final void onFlag(boolean lockConfirmed) {
        if (lockConfirmed) {
            GlobalSettings globalProps = this.listener.menu.apiClient.getGlobalProps();
            globalProps.screenLockEnabled = false;
            globalProps.screenLockPattern = "";
            globalProps.screenLockPin = "";
            try {
                this.listener.menu.apiClient.setGlobalProps(globalProps);
            } catch (VpnMessageException e) {
                e.printStackTrace();
            }
        }
        this.listener.menu.activity.showScreen(Screen.MORE);
        this.listener.menu.activity.getMoreMenu().refreshAll();
    }
}
