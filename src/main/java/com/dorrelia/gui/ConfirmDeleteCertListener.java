/*
 * Delete button of the stored certificate and key prompt. It closes the dialog, then removes both
 * items and refreshes the shown certificate info.
 */
package com.dorrelia.gui;

import android.view.View;

final class ConfirmDeleteCertListener implements View.OnClickListener {
    final DeleteCertClickListener owner;

    ConfirmDeleteCertListener(DeleteCertClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.owner.confirmDialog != null) {
            this.owner.owner.confirmDialog.dismiss();
        }
        // When hasRsaSigAuth() returns true, nothing is removed, even though the prompt has
        // already closed.
        if (!this.owner.owner.hasRsaSigAuth()) {
            this.owner.owner.certStore.removeCertificate();
            this.owner.owner.certStore.removeKey();
            this.owner.owner.refreshMyCertInfo();
        }
    }
}
