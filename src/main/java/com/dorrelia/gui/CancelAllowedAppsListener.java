/*
 * Cancel handler of the add-app dialog: it closes whichever dialog the owning list currently holds
 * in saveDialog and does nothing if none exists, leaving the allowed set unchanged.
 */
package com.dorrelia.gui;

import android.view.View;

final class CancelAllowedAppsListener implements View.OnClickListener
{
  final AddAllowedAppClickListener parent;

  CancelAllowedAppsListener(AddAllowedAppClickListener addallowedappclicklistener)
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
  }
}
