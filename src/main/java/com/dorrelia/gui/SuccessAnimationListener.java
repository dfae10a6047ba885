/*
 * Reports a correct PIN as onFlag(true) once the short success shake ends; with no callback set it
 * does nothing, and start and repeat events are ignored.
 */
package com.dorrelia.gui;

import android.view.animation.Animation;

final class SuccessAnimationListener implements Animation.AnimationListener {
   final LockFormPinTextWatcher watcher;

   SuccessAnimationListener(LockFormPinTextWatcher watcher) {
      this.watcher = watcher;
   }

   public final void onAnimationEnd(Animation animation) {
      if(this.watcher.owner.callback != null) {
         this.watcher.owner.callback.onFlag(true);
      }

   }

   public final void onAnimationRepeat(Animation animation) {
   }

   public final void onAnimationStart(Animation animation) {
   }
}
