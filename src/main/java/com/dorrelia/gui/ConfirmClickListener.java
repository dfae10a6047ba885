/*
 * Runs the license dialog's confirm action by mode: an evaluation, an activation with the typed
 * key, or else opening a store page and reporting onToggle(false).
 */
package com.dorrelia.gui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {
   final LicenseDialog dialog;

   ConfirmClickListener(LicenseDialog dialog) {
      this.dialog = dialog;
   }

   public final void onClick(View view) {
      if(this.dialog.mode == DialogType.EVALUATE) {
         EvaluateCallback callback = new EvaluateCallback(this);
         // The callback is set before evaluate runs, so a result delivered during that call still
         // reaches it.
         this.dialog.licenseManager.setEvaluateCallback(callback);
         this.dialog.licenseManager.evaluate();
         this.dialog.dismiss();
      } else if(this.dialog.mode == DialogType.ACTIVATE) {
         String licenseKey = this.dialog.licenseKeyEdit.getText().toString();
         ActivateCallback2 callback = new ActivateCallback2(this);
         this.dialog.licenseManager.setActivateCallback(callback);
         this.dialog.licenseManager.activate(licenseKey);
         this.dialog.dismiss();
      } else {
         Uri marketUri = Uri.parse("http://market.android.com/details?id=com.example.securevpn");
         Intent intent = new Intent("android.intent.action.VIEW", marketUri);
         this.dialog.dismiss();
         this.dialog.context.startActivity(intent);
         if(this.dialog.settings != null) {
            this.dialog.settings.onToggle(false);
         }
      }

   }
}
