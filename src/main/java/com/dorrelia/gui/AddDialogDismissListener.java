/*
 * Button handler for the message dialog shown when no more profiles can be added: a click
 * dismisses the VpnListScreen's alertDialog, which it reaches through the owning
 * AddProfileClickListener.
 */
package com.dorrelia.gui;

import android.view.View;

/**
 * Alert dialog dismiss button listener
 * 
 */
final class AddDialogDismissListener implements View.OnClickListener {
    final AddProfileClickListener owner;

    /**
     * @param addProfileClickListener
     */
    AddDialogDismissListener(AddProfileClickListener addProfileClickListener) {
        owner = addProfileClickListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        if (owner.owner.alertDialog != null) {
            owner.owner.alertDialog.dismiss();
        }
    }

}
