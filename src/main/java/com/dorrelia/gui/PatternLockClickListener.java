/*
 * Click on the pattern row: shows the lock confirmation screen and starts the confirmation form
 * with a PatternLockConfirmCallback that decides where to go next.
 */
package com.dorrelia.gui;

import android.view.View;

final class PatternLockClickListener implements View.OnClickListener {
    final MoreMenuController menu;

    PatternLockClickListener(MoreMenuController moreMenuController) {
        this.menu = moreMenuController;
    }

    @Override
    public void onClick(View view) {
        this.menu.activity.showScreen(Screen.SCREENLOCK_CONFIRM);
        this.menu.activity.getScreenLockForm().show(new PatternLockConfirmCallback(this));
    }
}
