package com.dorrelia.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrelia.gui.widgets.SwitchButton;
import com.dorrelia.xnmvpntrial.IdResources;
import com.dorrelia.xnmvpntrial.LayoutResources;
import com.dorrelia.xnmvpntrial.R;
import com.dorrelia.xnmvpntrial.SwitchResources;

import java.util.List;

/**
 * Binds AppInfo rows to a name, an icon and a switch. Selection state lives in AppInfo, not in the
 * recycled views.
 */
final class AppListAdapter extends ArrayAdapter {
   final SelectAppDialog dialog;
   boolean checkedAll = false;
   boolean expanded = false;
   final List apps;

   /**
    * Keeps the same list that was passed to ArrayAdapter, so changes to apps appear after
    * notifyDataSetChanged.
    */
   public AppListAdapter(SelectAppDialog dialog, Context context, List apps) {
      super(context, R.layout.select_app_item, apps);
      this.dialog = dialog;
      LayoutResources layoutResources = ResourceHolder.layoutHolder;
      this.apps = apps;
   }

   public final View getView(int position, View convertView, ViewGroup parent) {
      AppViewHolder holder;
      // Row views are inflated and wired once. Recycled views reuse the holder stored as the
      // view's tag.
      if(convertView == null) {
         LayoutInflater inflater = this.dialog.activity.getLayoutInflater();
         LayoutResources layoutResources = ResourceHolder.layoutHolder;
         convertView = inflater.inflate(R.layout.select_app_item, (ViewGroup)null);
         holder = new AppViewHolder(this);
         IdResources idResources = ResourceHolder.idHolder;
         TextView nameView = (TextView)convertView.findViewById(R.id.app_name);
         holder.nameView = nameView;
         IdResources idResources2 = ResourceHolder.idHolder;
         ImageView iconView = (ImageView)convertView.findViewById(R.id.app_icon);
         holder.iconView = iconView;
         IdResources idResources3 = ResourceHolder.idHolder;
         SwitchButton switchButton = (SwitchButton)convertView.findViewById(R.id.app_checked_btn);
         holder.switchButton = switchButton;
         SwitchButton thumbSwitch = holder.switchButton;
         SwitchResources switchResources = ResourceHolder.switchHolder;
         thumbSwitch.setupThumb();
         SwitchButton trackSwitch = holder.switchButton;
         SwitchResources switchResources2 = ResourceHolder.switchHolder;
         trackSwitch.setupTrack();
         // There is one listener per row view. It finds its entry through the switch's position
         // tag, which is reset on every bind.
         holder.switchButton.setOnCheckedChangeListener(new AppCheckedListener(this));
         // The holder is the plain tag. The keyed tags also store each child view under its id.
         convertView.setTag(holder);
         IdResources idResources4 = ResourceHolder.idHolder;
         TextView taggedName = holder.nameView;
         convertView.setTag(R.id.app_name, taggedName);
         IdResources idResources5 = ResourceHolder.idHolder;
         ImageView taggedIcon = holder.iconView;
         convertView.setTag(R.id.app_icon, taggedIcon);
         IdResources idResources6 = ResourceHolder.idHolder;
         SwitchButton taggedSwitch = holder.switchButton;
         convertView.setTag(R.id.app_checked_btn, taggedSwitch);
      } else {
         holder = (AppViewHolder)convertView.getTag();
      }

      // The position tag must be set before setChecked. If setChecked fires the listener, the
      // listener then writes the entry's own value back to this position rather than to the row's
      // previous one.
      Integer positionTag = Integer.valueOf(position);
      holder.switchButton.setTag(positionTag);
      TextView nameView = holder.nameView;
      String label = ((AppInfo)this.apps.get(position)).label;
      nameView.setText(label);
      SwitchButton switchButton = holder.switchButton;
      boolean selected = ((AppInfo)this.apps.get(position)).selected;
      switchButton.setChecked(selected);
      ImageView iconView = holder.iconView;
      Drawable icon = ((AppInfo)this.apps.get(position)).icon;
      iconView.setImageDrawable(icon);
      return convertView;
   }
}
