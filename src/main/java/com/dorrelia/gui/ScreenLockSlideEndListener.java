/*
 * When the animation ends, clears pinInput, resets the PIN progress to 0, hides the lock screen
 * and reports true to lockTarget if one is set; the start and repeat callbacks do nothing.
 */
package com.dorrelia.gui;

import android.view.animation.Animation;

final class ScreenLockSlideEndListener implements Animation.AnimationListener {
    final PinTextWatcher owner;

    ScreenLockSlideEndListener(PinTextWatcher watcher) {
        this.owner = watcher;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.owner.owner.pinInput.setText("");
        this.owner.owner.activity.showPinProgress(this.owner.owner.pinButtons, 0);
        this.owner.owner.hideLockScreen();
        // When no lockTarget is set, the lock screen only hides.
        if(ScreenLockView.lockTarget != null) {
            ScreenLockView.lockTarget.onFlag(true);
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
