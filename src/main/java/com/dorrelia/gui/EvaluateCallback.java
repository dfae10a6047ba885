/*
 * Receives the evaluation result that ConfirmClickListener asked for: failure reopens the license
 * dialog with the message as its note, and success reports onToggle(true).
 */
package com.dorrelia.gui;

import com.dorrelia.api.callback.BooleanMessageCallback;

final class EvaluateCallback extends BooleanMessageCallback {
   final ConfirmClickListener owner;

   EvaluateCallback(ConfirmClickListener owner) {
      this.owner = owner;
   }

   public final void onResult(boolean success, String message) {
      if(!success) {
         LicenseDialog retryDialog = new LicenseDialog(this.owner.dialog.context, this.owner.dialog.settings, this.owner.dialog.cancelListener, this.owner.dialog.mode, this.owner.dialog.typeface);
         retryDialog.setNote(message);
         retryDialog.show();
         this.owner.dialog.dismiss();
      } else if(this.owner.dialog.settings != null) {
         this.owner.dialog.settings.onToggle(true);
      }

   }
}
