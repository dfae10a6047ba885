/*
 * Opens the app picker when the add-allowed-app control is tapped: each click builds a new
 * SelectAppDialog with save and cancel listeners, stores it in the owning list's saveDialog, and
 * shows it.
 */
package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.xnmvpntrial.R;

final class AddAllowedAppClickListener implements View.OnClickListener
{
  final AppFirewallList owner;

  AddAllowedAppClickListener(AppFirewallList appFirewallList)
  {
    owner = appFirewallList;
  }

  @Override
  public final void onClick(View view)
  {
    owner.saveDialog = new SelectAppDialog(
      owner.activity,
      new SaveAllowedAppsListener(this),
      new CancelAllowedAppsListener(this),
      owner.activity.getLocalizedString(R.string.btn_save),
      owner.activity.getLocalizedString(R.string.btn_cancel),
      owner.activity.getTypeface()
    );
    owner.saveDialog.show();
  }
}
