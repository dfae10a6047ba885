/*
 * Binds each AppInfo in the shared list to a row with label, icon and switch. A row is inflated
 * once, its views cached in an AppViewHolder, and reused when Android hands back a convertView;
 * only the per-position data is bound again.
 */
package com.dorrelia.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorrelia.xnmvpntrial.R;

import java.util.List;

final class AppListAdapter extends ArrayAdapter {
   final SelectAppDialog dialog;
   boolean checkedAll = false;
   boolean expanded = false;
   final List apps;

   public AppListAdapter(SelectAppDialog dialog, Context context, List apps) {
      super(context, R.layout.select_app_item, apps);
      this.dialog = dialog;
      this.apps = apps;
   }

   public final View getView(int position, View convertView, ViewGroup parent) {
      AppViewHolder holder;
      // Only a freshly inflated row gets an AppCheckedListener; recycled rows keep theirs, so
      // listeners do not pile up on one switch.
      if(convertView == null) {
         LayoutInflater inflater = this.dialog.activity.getLayoutInflater();
         convertView = inflater.inflate(R.layout.select_app_item, null);
         holder = new AppViewHolder(this);
         holder.nameView = convertView.findViewById(R.id.app_name);
         holder.iconView = convertView.findViewById(R.id.app_icon);
         holder.switchButton = convertView.findViewById(R.id.app_checked_btn);
         holder.switchButton.setupThumb();
         holder.switchButton.setupTrack();
         holder.switchButton.setOnCheckedChangeListener(new AppCheckedListener(this));
         convertView.setTag(holder);
         convertView.setTag(R.id.app_name, holder.nameView);
         convertView.setTag(R.id.app_icon, holder.iconView);
         convertView.setTag(R.id.app_checked_btn, holder.switchButton);
      } else {
         holder = (AppViewHolder)convertView.getTag();
      }

      // The position tag is set before setChecked, so a checked-change callback fired during this
      // bind writes to this row's entry and not to the one the recycled view showed before.
      holder.switchButton.setTag(Integer.valueOf(position));
      holder.nameView.setText(((AppInfo)this.apps.get(position)).label);
      holder.switchButton.setChecked(((AppInfo)this.apps.get(position)).selected);
      holder.iconView.setImageDrawable(((AppInfo)this.apps.get(position)).icon);
      return convertView;
   }
}
