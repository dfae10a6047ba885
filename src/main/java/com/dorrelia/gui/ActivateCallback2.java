/*
 * Receives the activation result that ConfirmClickListener asked for: failure reopens the license
 * dialog with the message, and success reports onToggle(true).
 */
package com.dorrelia.gui;

import com.dorrelia.api.callback.BooleanMessageCallback;

final class ActivateCallback2 extends BooleanMessageCallback {
   final ConfirmClickListener owner;

   ActivateCallback2(ConfirmClickListener owner) {
      this.owner = owner;
   }

   public final void onResult(boolean success, String message) {
      if(!success) {
         // The new dialog takes each constructor argument from the old one, so the retry keeps the
         // same mode and shows the error as its note.
         LicenseDialog retryDialog = new LicenseDialog(this.owner.dialog.context, this.owner.dialog.settings, this.owner.dialog.cancelListener, this.owner.dialog.mode, this.owner.dialog.typeface);
         retryDialog.setNote(message);
         retryDialog.show();
         this.owner.dialog.dismiss();
      } else if(this.owner.dialog.settings != null) {
         this.owner.dialog.settings.onToggle(true);
      }

   }
}
