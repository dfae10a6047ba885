/*
 * Result of lock confirmation before PIN setup. When confirmed, it shows the PIN screen and resets
 * the PIN setup; otherwise it returns to the MORE screen and refreshes the whole more menu.
 */
package com.dorrelia.gui;

import com.dorrelia.api.callback.FlagCallback;

final class PinLockConfirmCallback extends FlagCallback {
    final PinLockClickListener listener;

    PinLockConfirmCallback(PinLockClickListener pinLockClickListener) {
        this.listener = pinLockClickListener;
    }

    @Override
    public final void onFlag(boolean lockConfirmed) {
        if (lockConfirmed) {
            this.listener.menu.activity.showScreen(Screen.PIN);
            this.listener.menu.activity.getPinSetup().reset();
        } else {
            this.listener.menu.activity.showScreen(Screen.MORE);
            this.listener.menu.activity.getMoreMenu().refreshAll();
        }
    }
}
