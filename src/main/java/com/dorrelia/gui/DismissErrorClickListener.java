/*
 * A click closes the PkiController's errorDialog, whatever dialog that field holds at the time;
 * with no dialog set, the click does nothing.
 */
package com.dorrelia.gui;

import android.view.View;

final class DismissErrorClickListener implements View.OnClickListener {
    final PkiController owner;

    DismissErrorClickListener(PkiController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.errorDialog != null) {
            this.owner.errorDialog.dismiss();
        }
    }
}
