/*
 * Caches one app row's icon, name and switch views so AppListAdapter need not look them up on
 * reuse.
 */
package com.dorrelia.gui;

import android.widget.ImageView;
import android.widget.TextView;

import com.dorrelia.gui.widgets.SwitchButton;

final class AppViewHolder {
   protected ImageView iconView;
   protected TextView nameView;
   protected SwitchButton switchButton;
   final AppListAdapter adapter;

   AppViewHolder(AppListAdapter adapter) {
      this.adapter = adapter;
   }
}
