/*
 * Appends a keypad button's label, trimmed of surrounding whitespace, to the PIN field; clicks on
 * views that are not Buttons are ignored.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.Button;

final class LockFormKeypadButtonListener implements View.OnClickListener {
   final ScreenLockForm owner;

   LockFormKeypadButtonListener(ScreenLockForm owner) {
      this.owner = owner;
   }

   public final void onClick(View view) {
      if(view instanceof Button) {
         Button button = (Button)view;
         String digit = button.getText().toString().trim();
         this.owner.pinInput.append(digit);
      }

   }
}
