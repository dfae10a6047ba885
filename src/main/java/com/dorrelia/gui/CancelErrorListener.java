/*
 * When a dialog is cancelled, closes the dialog held in the PkiController's errorDialog field; if
 * that field is null, nothing happens.
 */
package com.dorrelia.gui;

import android.content.DialogInterface;

final class CancelErrorListener implements DialogInterface.OnCancelListener {
    final PkiController owner;

    CancelErrorListener(PkiController owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.owner.errorDialog != null) {
            this.owner.errorDialog.dismiss();
        }
    }
}
