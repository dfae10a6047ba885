/*
 * Animation listener for a wrong PIN that reaches ScreenLockView through PinTextWatcher.owner. At
 * the start it calls showPinError on pinButtons. At the end it clears pinInput, resets the
 * progress to 0 and sets the PIN error text.
 */
package com.dorrelia.gui;

import android.view.animation.Animation;
import android.widget.TextView;

import com.dorrelia.xnmvpntrial.R;

final class PinErrorAnimationListener implements Animation.AnimationListener {
    final PinTextWatcher owner;

    PinErrorAnimationListener(PinTextWatcher watcher) {
        this.owner = watcher;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The input and the progress display both start from zero for the next attempt.
        this.owner.owner.pinInput.setText("");
        this.owner.owner.activity.showPinProgress(this.owner.owner.pinButtons, 0);
        TextView label = MainActivity.findLabel(owner.owner.pinLayout);
        label.setText(this.owner.owner.activity.getLocalizedString(R.string.screenlock_select_pin_error));
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        this.owner.owner.activity.showPinError(owner.owner.pinButtons);
    }
}
