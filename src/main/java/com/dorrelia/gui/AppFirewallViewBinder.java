/*
 * Fills one allowed-app row from its AppFirewallEntry for the SimpleAdapter. The icon view gets
 * the app icon and the delete image gets the entry as its click handler. Every TextView gets the
 * app typeface, and only the name view also gets the label.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dorrelia.xnmvpntrial.R;

final class AppFirewallViewBinder implements SimpleAdapter.ViewBinder
{
  final AppFirewallList owner;

  AppFirewallViewBinder(AppFirewallList appfirewalllist)
  {
    owner = appfirewalllist;
  }

  @Override
  public final boolean setViewValue(View view, Object data, String textRepresentation)
  {
    // Returning false, as happens for data that is not an entry, leaves the view to
    // SimpleAdapter's default binding. Returning true marks the view as handled, even in the image
    // branch that changes nothing.
    boolean result = false;
    if (data instanceof AppFirewallEntry)
    {
      AppFirewallEntry entry = (AppFirewallEntry)data;
      if (view instanceof ImageView)
      {
        if (view.getId() == R.id.appfw_icon)
        {
          ((ImageView)view).setImageDrawable(entry.icon);
          result = true;
        } else if (view.getId() == R.id.appfw_delete)
        {
          view.setOnClickListener(entry);
          result = true;
        } else
        {
          result = true;
        }
      } else if (view instanceof TextView)
      {
        TextView text = (TextView)view;
        text.setTypeface(owner.activity.getTypeface());
        if (view.getId() == R.id.appfw_name)
        {
          text.setText(entry.label);
        }

        result = true;
      }
    }
    
    return result;
  }
}
