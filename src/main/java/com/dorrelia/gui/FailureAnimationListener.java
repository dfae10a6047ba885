package com.dorrelia.gui;

import android.view.animation.Animation;
import android.widget.TextView;

import com.dorrelia.xnmvpntrial.StringResources;
import com.dorrelia.xnmvpntrial.R;

/**
 * Handles a wrong PIN. The error state shows while the shake runs, then the field is cleared and
 * the error message set.
 */
final class FailureAnimationListener implements Animation.AnimationListener {
   final PinTextWatcher2 watcher;

   FailureAnimationListener(PinTextWatcher2 watcher) {
      this.watcher = watcher;
   }

   public final void onAnimationEnd(Animation animation) {
      // Clearing the field fires the PIN watcher with an empty value, which is below four digits
      // and only redraws progress.
      this.watcher.owner.pinInput.setText("");
      this.watcher.owner.activity.showPinProgress(this.watcher.owner.pinKeys, 0);
      MainActivity activity = this.watcher.owner.activity;
      TextView label = MainActivity.findLabel(this.watcher.owner.pinPanel);
      MainActivity currentActivity = this.watcher.owner.activity;
      StringResources stringResources = ResourceHolder.stringHolder;
      String message = currentActivity.getLocalizedString(R.string.screenlock_select_pin_error);
      label.setText(message);
   }

   public final void onAnimationRepeat(Animation animation) {
   }

   public final void onAnimationStart(Animation animation) {
      this.watcher.owner.activity.showPinError(this.watcher.owner.pinKeys);
   }
}
