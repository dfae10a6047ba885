/*
 * On cancel of a dialog, such as by the back key, dismisses whatever the PkiController's
 * errorDialog holds; a null field is skipped.
 */
package com.dorrelia.gui;

import android.content.DialogInterface;

final class CancelErrorDialogListener implements DialogInterface.OnCancelListener {
    final PkiController owner;

    CancelErrorDialogListener(PkiController owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.owner.errorDialog != null) {
            this.owner.errorDialog.dismiss();
        }
    }
}
