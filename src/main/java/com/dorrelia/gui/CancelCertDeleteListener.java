/*
 * Cancel button of the CA/CRL delete prompt. It closes the controller's confirmDialog, reached
 * through the CertDeleteClickListener owner; a null dialog is skipped.
 */
package com.dorrelia.gui;

import android.view.View;

final class CancelCertDeleteListener implements View.OnClickListener {
    final CertDeleteClickListener owner;

    CancelCertDeleteListener(CertDeleteClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.owner.confirmDialog != null) {
            this.owner.owner.confirmDialog.dismiss();
        }
    }
}
