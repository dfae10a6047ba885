/*
 * Cancel button of the stored certificate and key delete prompt. It closes the controller's
 * confirmDialog, reached through DeleteCertClickListener, and removes nothing.
 */
package com.dorrelia.gui;

import android.view.View;

final class CancelDeleteCertListener implements View.OnClickListener {
    final DeleteCertClickListener owner;

    CancelDeleteCertListener(DeleteCertClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.owner.confirmDialog != null) {
            this.owner.owner.confirmDialog.dismiss();
        }
    }
}
