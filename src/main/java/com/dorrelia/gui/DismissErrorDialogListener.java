/*
 * On click, dismisses the dialog currently stored in the PkiController's errorDialog field; a null
 * field makes the click do nothing.
 */
package com.dorrelia.gui;

import android.view.View;

final class DismissErrorDialogListener implements View.OnClickListener {
    final PkiController owner;

    DismissErrorDialogListener(PkiController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.errorDialog != null) {
            this.owner.errorDialog.dismiss();
        }
    }
}
