package com.dorrelia.gui;

import android.view.View;

final class FormBackspaceClickListener implements View.OnClickListener {
   final ScreenLockForm owner;

   FormBackspaceClickListener(ScreenLockForm owner) {
      this.owner = owner;
   }

   public final void onClick(View view) {
      String current = this.owner.pinInput.getText().toString();
      // An empty field is left alone. Otherwise the last character is dropped, and setText runs
      // the PIN watcher again.
      if(!current.isEmpty()) {
         int newLength = current.length() - 1;
         String shortened = current.substring(0, newLength);
         this.owner.pinInput.setText(shortened);
      }

   }
}
