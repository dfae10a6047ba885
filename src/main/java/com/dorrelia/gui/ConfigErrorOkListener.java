/*
 * OK button of the certificate-in-use message. It closes the PkiController's errorDialog, reached
 * from DeleteCertTask through its owners; a null dialog is skipped.
 */
package com.dorrelia.gui;

import android.view.View;

final class ConfigErrorOkListener implements View.OnClickListener {
    final DeleteCertTask owner;

    ConfigErrorOkListener(DeleteCertTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.owner.owner.owner.errorDialog != null) {
            this.owner.owner.owner.owner.errorDialog.dismiss();
        }
    }
}
