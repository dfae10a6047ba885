/*
 * On cancel, dismisses the PkiController's errorDialog, reached from the DeleteCertTask owner
 * through ConfirmCertDeleteListener and CertDeleteClickListener.
 */
package com.dorrelia.gui;

import android.content.DialogInterface;

final class ConfigErrorCancelListener implements DialogInterface.OnCancelListener {
    final DeleteCertTask owner;

    ConfigErrorCancelListener(DeleteCertTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.owner.owner.owner.owner.errorDialog != null) {
            this.owner.owner.owner.owner.errorDialog.dismiss();
        }
    }
}
