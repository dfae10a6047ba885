/*
 * Cancel handler that dismisses the PkiController's errorDialog, whichever dialog it currently
 * holds; with none set, the cancel does nothing.
 */
package com.dorrelia.gui;

import android.content.DialogInterface;

final class CancelHostDialogListener implements DialogInterface.OnCancelListener {
    final PkiController owner;

    CancelHostDialogListener(PkiController owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.owner.errorDialog != null) {
            this.owner.errorDialog.dismiss();
        }
    }
}
