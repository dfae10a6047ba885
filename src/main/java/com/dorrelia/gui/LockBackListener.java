/*
 * Back button on the lock screen.
 */
package com.dorrelia.gui;

import android.view.View;

final class LockBackListener implements View.OnClickListener {
    final ScreenLockView owner;

    LockBackListener(ScreenLockView screenLockView) {
        this.owner = screenLockView;
    }

    @Override
    public final void onClick(View view) {
        // When a lockTarget is set, the back press is reported to it as onFlag(false); otherwise
        // the hosting activity is finished.
        if(ScreenLockView.lockTarget != null) {
            ScreenLockView.lockTarget.onFlag(false);
        } else {
            this.owner.activity.finish();
        }
    }
}
