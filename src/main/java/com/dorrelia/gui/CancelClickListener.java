package com.dorrelia.gui;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
   final ScreenLockForm owner;

   CancelClickListener(ScreenLockForm owner) {
      this.owner = owner;
   }

   /**
    * Reports cancel as onFlag(false). Nothing happens when no callback is set.
    */
   public final void onClick(View view) {
      if(this.owner.callback != null) {
         this.owner.callback.onFlag(false);
      }

   }
}
