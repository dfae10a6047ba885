/*
 * Switches the license dialog to EVALUATE, then has it re-apply the mode and refresh its buttons;
 * ConfirmClickListener later acts on this mode.
 */
package com.dorrelia.gui;

import android.view.View;

final class EvaluateModeListener implements View.OnClickListener {
   final LicenseDialog dialog;

   EvaluateModeListener(LicenseDialog dialog) {
      this.dialog = dialog;
   }

   public final void onClick(View view) {
      this.dialog.mode = DialogType.EVALUATE;
      LicenseDialog.applyMode(this.dialog);
      this.dialog.updateButtons();
   }
}
