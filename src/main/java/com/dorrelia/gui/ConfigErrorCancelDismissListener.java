package com.dorrelia.gui;

import android.content.DialogInterface;

/**
 * Runs when the save error dialog is cancelled, such as by the back key, and dismisses the current
 * messageDialog.
 */
final class ConfigErrorCancelDismissListener implements DialogInterface.OnCancelListener {
    final ApplyConfigClickListener owner;

    ConfigErrorCancelDismissListener(ApplyConfigClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.owner.owner.messageDialog != null) {
            this.owner.owner.messageDialog.dismiss();
        }
    }
}
