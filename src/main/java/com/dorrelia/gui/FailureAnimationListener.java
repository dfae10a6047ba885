/*
 * Drives the wrong-PIN feedback around the 300 ms shake that LockFormPinTextWatcher starts: the
 * keys show the error as it begins, and once it ends the input is cleared and the label shows an
 * error.
 */
package com.dorrelia.gui;

import android.view.animation.Animation;
import android.widget.TextView;

import com.dorrelia.xnmvpntrial.R;

final class FailureAnimationListener implements Animation.AnimationListener {
   final LockFormPinTextWatcher watcher;

   FailureAnimationListener(LockFormPinTextWatcher watcher) {
      this.watcher = watcher;
   }

   public final void onAnimationEnd(Animation animation) {
      // Clearing changes the field to empty, so a watcher on it sees length 0 and takes its plain
      // progress branch.
      this.watcher.owner.pinInput.setText("");
      this.watcher.owner.activity.showPinProgress(this.watcher.owner.pinKeys, 0);
      TextView label = MainActivity.findLabel(this.watcher.owner.pinPanel);
      label.setText(this.watcher.owner.activity.getLocalizedString(R.string.screenlock_select_pin_error));
   }

   public final void onAnimationRepeat(Animation animation) {
   }

   public final void onAnimationStart(Animation animation) {
      this.watcher.owner.activity.showPinError(this.watcher.owner.pinKeys);
   }
}
