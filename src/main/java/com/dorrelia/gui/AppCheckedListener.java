/*
 * Copies a row switch's checked state into the matching AppInfo of the list shared with
 * SelectAppDialog, so getSelectedPackages sees it.
 */
package com.dorrelia.gui;

import android.widget.CompoundButton;

final class AppCheckedListener implements CompoundButton.OnCheckedChangeListener {
   final AppListAdapter adapter;

   AppCheckedListener(AppListAdapter adapter) {
      this.adapter = adapter;
   }

   public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
      Object tag = button.getTag();
      // The tag is the row position that AppListAdapter.getView sets on each bind.
      int position = ((Integer)tag).intValue();
      ((AppInfo)this.adapter.apps.get(position)).selected = button.isChecked();
   }
}
