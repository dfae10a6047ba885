/*
 * Click on the PIN row: shows the lock confirmation screen and starts the confirmation form with a
 * PinLockConfirmCallback that decides where to go next.
 */
package com.dorrelia.gui;

import android.view.View;

final class PinLockClickListener implements View.OnClickListener {
    final MoreMenuController menu;

    PinLockClickListener(MoreMenuController moreMenuController) {
        this.menu = moreMenuController;
    }

    @Override
    public final void onClick(View view) {
        this.menu.activity.showScreen(Screen.SCREENLOCK_CONFIRM);
        this.menu.activity.getScreenLockForm().show(new PinLockConfirmCallback(this));
    }
}
