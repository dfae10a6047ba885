package com.dorrelia.gui;

import android.view.View;

/**
 * Closes the restart notice held in messageDialog, if there is one.
 */
final class RestartOkListener implements View.OnClickListener {
    final ApplyConfigClickListener owner;

    RestartOkListener(ApplyConfigClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.owner.messageDialog != null) {
            this.owner.owner.messageDialog.dismiss();
        }
    }
}
