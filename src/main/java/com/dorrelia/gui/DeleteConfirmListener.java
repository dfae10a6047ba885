/*
 * Runs when the user confirms a profile deletion. It closes the confirmation dialog, then either
 * refuses with an error message because a connection is in progress, or removes the profile and
 * reloads the config screen list. The profile key comes from the owning
 * DeleteProfileClickListener, and both dialogs live in fields of the VpnListScreen so other
 * listeners can dismiss them.
 */
package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;
import com.dorrelia.xnmvpntrial.R;

/**
 * Confirm delete dialog click listener
 * 
 */
final class DeleteConfirmListener implements View.OnClickListener {
    final DeleteProfileClickListener owner;

    /**
     * Default constructor
     * 
     * @param deleteProfileClickListener
     */
    DeleteConfirmListener(DeleteProfileClickListener deleteProfileClickListener) {
        owner = deleteProfileClickListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        // The confirmation dialog is dismissed before the branch, so it is closed on both paths.
        if (owner.owner.confirmDialog != null) {
            owner.owner.confirmDialog.dismiss();
        }
        ConnectionStatus status = owner.owner.vpnManager.getConnStatus();
        // CONNECTING, CONNECTED, WAITING_FOR_TAP and WAITING_FOR_NET block deletion; any other
        // state, such as IDLE or ERROR, lets it proceed.
        if (status.state == ConnectionState.CONNECTING || status.state == ConnectionState.CONNECTED || status.state == ConnectionState.WAITING_FOR_TAP || status.state == ConnectionState.WAITING_FOR_NET) {
            DeleteConfirmDismissListener dismissListener = new DeleteConfirmDismissListener(this);
            new DeleteConfirmCancelListener(this);
            owner.owner.alertDialog = new MessageDialog(owner.owner.activity,
                    dismissListener,
                    owner.owner.activity.getLocalizedString(R.string.error_delete),
                    owner.owner.activity.getTypeface());
            owner.owner.alertDialog.show();

        } else {
            // The profile object is looked up by key through the activity's VpnConfigStore and
            // then passed to the screen's vpnManager for removal.
            owner.owner.vpnManager.removeProfile(owner.owner.activity.getVpnManager().getProfile(
                    owner.profileName));
            // After removal the activity switches to the CONFIG screen, and the list is reloaded
            // and then refreshed.
            owner.owner.activity.showScreen(Screen.CONFIG);
            owner.owner.activity.getVpnListScreen().loadProfiles();
            owner.owner.activity.getVpnListScreen().refreshList();
        }
    }

}
