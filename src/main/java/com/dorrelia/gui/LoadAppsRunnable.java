/*
 * Runs SelectAppDialog.loadApps; onCreate starts it on a new background thread.
 */
package com.dorrelia.gui;

final class LoadAppsRunnable implements Runnable {
   final SelectAppDialog dialog;

   LoadAppsRunnable(SelectAppDialog dialog) {
      this.dialog = dialog;
   }

   public final void run() {
      this.dialog.loadApps();
   }
}
