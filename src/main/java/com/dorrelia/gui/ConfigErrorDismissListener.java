package com.dorrelia.gui;

import android.view.View;

/**
 * Closes the save error dialog held in messageDialog; null makes the click do nothing.
 */
final class ConfigErrorDismissListener implements View.OnClickListener {
    final ApplyConfigClickListener owner;

    ConfigErrorDismissListener(ApplyConfigClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.owner.messageDialog != null) {
            this.owner.owner.messageDialog.dismiss();
        }
    }
}
