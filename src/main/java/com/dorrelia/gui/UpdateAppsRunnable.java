/*
 * Posted to the UI thread at the end of loadApps: hides the progress bar and tells the adapter its
 * list changed; any exception is only printed.
 */
package com.dorrelia.gui;

import android.view.View;

final class UpdateAppsRunnable implements Runnable {
   final SelectAppDialog dialog;

   UpdateAppsRunnable(SelectAppDialog dialog) {
      this.dialog = dialog;
   }

   public final void run() {
      try {
         this.dialog.progressBar.setVisibility(View.INVISIBLE);
         this.dialog.adapter.notifyDataSetChanged();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
