/*
 * Starts the deletion of one profile. A click builds a ConfirmDialog whose delete button runs
 * DeleteConfirmListener and whose cancel button runs DeleteDialogDismissListener. Both are bound
 * to this listener, so they can read profileName and reach the VpnListScreen.
 */
package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.xnmvpntrial.R;

/**
 * Delete profile click listener
 * 
 */
final class DeleteProfileClickListener implements View.OnClickListener {

    final VpnListScreen owner;
    /**
     * Profile key passed on to DeleteConfirmListener, which looks the profile up by it.
     */
    final String profileName;

    /**
     * Default constructor
     * 
     * @param vpnListScreen
     * @param profileName
     */
    DeleteProfileClickListener(VpnListScreen vpnListScreen, String profileName) {
        owner = vpnListScreen;
        this.profileName = profileName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View view) {
        // Each click creates a new dialog and overwrites confirmDialog, which the two button
        // listeners later dismiss.
        owner.confirmDialog = new ConfirmDialog(owner.activity, new DeleteConfirmListener(this),
                new DeleteDialogDismissListener(this), owner.activity
                        .getLocalizedString(R.string.del_vpn_confirm), owner.activity
                        .getLocalizedString(R.string.btn_delete), owner.activity
                        .getLocalizedString(R.string.btn_cancel), owner.activity.getTypeface());
        owner.confirmDialog.show();
    }

}
