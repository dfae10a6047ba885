/*
 * Cancel handler tied to a delete confirmation: it follows DeleteConfirmListener, then
 * DeleteProfileClickListener, to the VpnListScreen and dismisses that screen's alertDialog when
 * one exists.
 */
package com.dorrelia.gui;

import android.content.DialogInterface;

/**
 * Alert dialog cancel (click on back, for example) delete
 * 
 */
final class DeleteConfirmCancelListener implements DialogInterface.OnCancelListener {
    final DeleteConfirmListener owner;

    /**
     * @param deleteConfirmListener
     */
    DeleteConfirmCancelListener(DeleteConfirmListener deleteConfirmListener) {
        owner = deleteConfirmListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @seeandroid.content.DialogInterface.OnCancelListener#onCancel(android.
     * content.DialogInterface)
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // The chain owner.owner.owner ends at the VpnListScreen, whose alertDialog field is also
        // used by the add-profile listeners.
        if (owner.owner.owner.alertDialog != null) {
            owner.owner.owner.alertDialog.dismiss();
        }
    }

}
