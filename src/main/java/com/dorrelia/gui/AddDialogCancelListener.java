/*
 * Cancel handler for the list screen's shared alert dialog: on cancel it reaches the VpnListScreen
 * through the owning AddProfileClickListener and dismisses alertDialog if one has been created.
 */
package com.dorrelia.gui;

import android.content.DialogInterface;

/**
 * Alert dialog cancel (click on back, for example) listener
 *
 */
final class AddDialogCancelListener implements DialogInterface.OnCancelListener {
    final AddProfileClickListener owner;

    /**
     * @param addProfileClickListener
     */
    AddDialogCancelListener(AddProfileClickListener addProfileClickListener) {
        owner = addProfileClickListener;
    }

    /*
     * (non-Javadoc)
     *
     * @seeandroid.content.DialogInterface.OnCancelListener#onCancel(android.
     * content.DialogInterface)
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // The null check covers a cancel before any alert dialog has been assigned.
        if (owner.owner.alertDialog != null) {
            owner.owner.alertDialog.dismiss();
        }
    }
}
