/*
 * One row of the allowed-app list, which also acts as the row's delete handler by unflagging its
 * package and reloading the list.
 */
package com.dorrelia.gui;

import android.graphics.drawable.Drawable;
import android.view.View;

final class AppFirewallEntry implements View.OnClickListener
{
  public int uid;
  public String packageName;
  public String label;
  public Drawable icon;
  final AppFirewallList owner;

  public AppFirewallEntry(AppFirewallList appfirewalllist)
  {
    owner = appfirewalllist;
  }

  @Override
  public final void onClick(View v)
  {
    // Acts only while the package is still flagged; after both updates reloadApps rebuilds the
    // rows, which drops this one.
    if (owner.vpnManager.getAppFirewalls().contains(packageName))
    {
      owner.vpnManager.setAppFirewall(packageName, false);
      owner.firewallManager.updateFirewallRule(packageName, false);
      owner.reloadApps();
    }
  }

  @Override
  public final String toString()
  {
    return packageName;
  }
}
