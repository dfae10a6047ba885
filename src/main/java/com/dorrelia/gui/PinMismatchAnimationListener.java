/*
 * Handles a wrong confirm PIN. Error dots show while the shake runs. Afterwards the confirm field
 * is emptied, its dots are reset, and the confirm label shows the PIN error text. pinField is not
 * touched, so only the confirmation is retried.
 */
package com.dorrelia.gui;

import android.view.animation.Animation;
import android.widget.TextView;

import com.dorrelia.xnmvpntrial.R;

final class PinMismatchAnimationListener implements Animation.AnimationListener
{
    final ConfirmPinWatcher watcher;
    PinMismatchAnimationListener(ConfirmPinWatcher watcher)
    {
        this.watcher = watcher;
    }

    public final void onAnimationStart(Animation animation)
    {

        watcher.controller.activity.showPinError(watcher.controller.confirmDots);
    }

    public final void onAnimationEnd(Animation animation)
    {
        watcher.controller.confirmPinField.setText("");
        watcher.controller.activity.showPinProgress(watcher.controller.confirmDots, 0);

        TextView errorLabel = MainActivity.findLabel(watcher.controller.confirmLayout);
        errorLabel.setText(watcher.controller.activity.getLocalizedString(R.string.screenlock_select_pin_error));
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }
}
