/*
 * Click handler that closes whatever dialog the PkiController's errorDialog holds, and does
 * nothing when that field is null.
 */
package com.dorrelia.gui;

import android.view.View;

final class DismissHostDialogListener implements View.OnClickListener {
    final PkiController owner;

    DismissHostDialogListener(PkiController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.errorDialog != null) {
            this.owner.errorDialog.dismiss();
        }
    }
}
