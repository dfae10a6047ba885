/*
 * Switches the license dialog to ACTIVATE, then has it re-apply the mode and refresh its buttons;
 * ConfirmClickListener later acts on this mode.
 */
package com.dorrelia.gui;

import android.view.View;

final class ActivateModeListener implements View.OnClickListener {
   final LicenseDialog dialog;

   ActivateModeListener(LicenseDialog dialog) {
      this.dialog = dialog;
   }

   public final void onClick(View view) {
      this.dialog.mode = DialogType.ACTIVATE;
      LicenseDialog.applyMode(this.dialog);
      this.dialog.updateButtons();
   }
}
