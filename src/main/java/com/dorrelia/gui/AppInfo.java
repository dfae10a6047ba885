/*
 * One row of the app picker: data filled in by loadApps, plus a selected flag that starts false
 * and follows the row switch.
 */
package com.dorrelia.gui;

import android.graphics.drawable.Drawable;

final class AppInfo {
   final SelectAppDialog dialog;
   public int uid;
   public Drawable icon;
   public String label;
   public String packageName;
   public boolean selected;

   public AppInfo(SelectAppDialog dialog) {
      this.dialog = dialog;
      this.selected = false;
   }

   public final String toString() {
      return this.packageName;
   }
}
