/*
 * One tick of the connection timer: when the status is still CONNECTED it posts a
 * ConnectionTimeUpdater to the UI thread, and otherwise it posts nothing.
 */
package com.dorrelia.gui;

import com.dorrelia.api.model.ConnectionState;

final class StatusRefresher implements Runnable
{
  final VpnListScreen owner;

  StatusRefresher(VpnListScreen vpnlistscreen)
  {
    owner = vpnlistscreen;
  }

  @Override
  public final void run()
  {
    if (owner.vpnManager.getConnStatus().state == ConnectionState.CONNECTED)
    {  
      owner.activity.runOnUiThread(new ConnectionTimeUpdater(this));
    }
  }
}
