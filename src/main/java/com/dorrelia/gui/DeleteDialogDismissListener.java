/*
 * Cancel-button handler of the delete confirmation: a click dismisses the VpnListScreen's
 * confirmDialog, reached through the owning DeleteProfileClickListener, and leaves the profile
 * untouched.
 */
package com.dorrelia.gui;

import android.view.View;

/**
 * Confirm dialog cancel delete button listener
 * 
 */
final class DeleteDialogDismissListener implements View.OnClickListener {
    final DeleteProfileClickListener owner;

    /**
     * @param deleteProfileClickListener
     */
    DeleteDialogDismissListener(DeleteProfileClickListener deleteProfileClickListener) {
        owner = deleteProfileClickListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View view) {
        // This closes confirmDialog, not alertDialog, which the confirm path uses for its error
        // message.
        if (owner.owner.confirmDialog != null) {
            owner.owner.confirmDialog.dismiss();
        }
    }
}
