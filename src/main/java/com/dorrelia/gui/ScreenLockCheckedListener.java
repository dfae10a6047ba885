/*
 * Handles the screen lock switch. Turning it on sets screenLockEnabled and saves at once. Turning
 * it off either saves at once or first sends the user through the confirmation screen, where
 * ScreenLockDisableCallback finishes the change.
 */
package com.dorrelia.gui;

import android.widget.CompoundButton;

import com.dorrelia.api.VpnMessageException;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.ScreenLockType;

final class ScreenLockCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final MoreMenuController menu;

    ScreenLockCheckedListener(MoreMenuController moreMenuController) {
        this.menu = moreMenuController;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        GlobalSettings globalProps = this.menu.apiClient.getGlobalProps();
        if (!checked) {
            // Confirmation is needed only when the lock is enabled and the current type has a
            // non-empty stored credential, for example type PIN with a stored PIN. A disabled
            // lock, or a PATTERN type with no pattern stored, is turned off directly.
            if (globalProps.screenLockEnabled && ((globalProps.screenLockType == ScreenLockType.PIN && globalProps.screenLockPin != null && !globalProps.screenLockPin.isEmpty()) || (globalProps.screenLockType == ScreenLockType.PATTERN && globalProps.screenLockPattern != null && !globalProps.screenLockPattern.isEmpty()))) {
                menu.activity.showScreen(Screen.SCREENLOCK_CONFIRM);
                this.menu.activity.getScreenLockForm().show(new ScreenLockDisableCallback(this));
            } else {
                globalProps.screenLockEnabled = false;
                try {
                    this.menu.apiClient.setGlobalProps(globalProps);
                } catch (VpnMessageException e) {
                    e.printStackTrace();
                }
            }
        } else {
            globalProps.screenLockEnabled = true;
            try {
                this.menu.apiClient.setGlobalProps(globalProps);
            } catch (VpnMessageException e) {
                e.printStackTrace();
            }
        }
        // On the confirmation path the setting is still enabled here, so this redraw keeps the
        // switch on until the callback saves the change.
        this.menu.updateScreenlockSection();
    }
}
