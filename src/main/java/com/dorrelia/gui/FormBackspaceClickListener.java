/*
 * Removes the last character of the PIN field on each click and leaves an empty field alone.
 */
package com.dorrelia.gui;

import android.view.View;

final class FormBackspaceClickListener implements View.OnClickListener {
   final ScreenLockForm owner;

   FormBackspaceClickListener(ScreenLockForm owner) {
      this.owner = owner;
   }

   public final void onClick(View view) {
      String current = this.owner.pinInput.getText().toString();
      if(!current.isEmpty()) {
         this.owner.pinInput.setText(current.substring(0, current.length() - 1));
      }

   }
}
