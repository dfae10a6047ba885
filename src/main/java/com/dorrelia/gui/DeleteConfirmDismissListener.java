/*
 * Button handler for the message dialog shown when a profile cannot be deleted during an active
 * connection. A click dismisses the VpnListScreen's alertDialog, reached through
 * DeleteConfirmListener and DeleteProfileClickListener.
 */
package com.dorrelia.gui;

import android.view.View;

/**
 * Alert dialog dismiss button listener
 * 
 */
final class DeleteConfirmDismissListener implements View.OnClickListener {
    final DeleteConfirmListener owner;

    /**
     * Default constructor
     * 
     * @param deleteConfirmListener
     */
    DeleteConfirmDismissListener(DeleteConfirmListener deleteConfirmListener) {
        owner = deleteConfirmListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        if (owner.owner.owner.alertDialog != null) {
            owner.owner.owner.alertDialog.dismiss();
        }
    }

}
