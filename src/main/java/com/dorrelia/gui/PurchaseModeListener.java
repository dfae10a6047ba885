/*
 * Switches the license dialog to PURCHASE, then has it re-apply the mode and refresh its buttons;
 * ConfirmClickListener then opens the store page.
 */
package com.dorrelia.gui;

import android.view.View;

final class PurchaseModeListener implements View.OnClickListener {
   final LicenseDialog dialog;

   PurchaseModeListener(LicenseDialog dialog) {
      this.dialog = dialog;
   }

   public final void onClick(View view) {
      this.dialog.mode = DialogType.PURCHASE;
      LicenseDialog.applyMode(this.dialog);
      this.dialog.updateButtons();
   }
}
