/*
 * Save handler of the add-app dialog: it closes the dialog, flags each selected package as allowed
 * in both the VPN store and the firewall, and then reloads the list.
 */
package com.dorrelia.gui;

import android.view.View;

import java.util.Iterator;
import java.util.List;

final class SaveAllowedAppsListener implements View.OnClickListener
{
  final AddAllowedAppClickListener parent;

  SaveAllowedAppsListener(AddAllowedAppClickListener addallowedappclicklistener)
  {
    parent = addallowedappclicklistener;
  }

  @Override
  public final void onClick(View v)
  {
    if (parent.owner.saveDialog != null)
    {
      parent.owner.saveDialog.dismiss();
    }
    List selected = parent.owner.saveDialog.getSelectedPackages();
    // An empty selection changes nothing and skips the reload.
    if (!selected.isEmpty())
    {
      for (Iterator iter = selected.iterator(); iter.hasNext();)
      {
        String pkg = (String)iter.next();
        parent.owner.vpnManager.setAppFirewall(pkg, true);
        parent.owner.firewallManager.updateFirewallRule(pkg, true);
      }

      parent.owner.reloadApps();
    }
  }
}
