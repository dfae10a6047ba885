package com.dorrelia.gui;

import android.content.DialogInterface;

/**
 * Runs when the save error dialog is cancelled, such as by the back key, and dismisses the current
 * profileHolder.
 */
final class ConfigErrorCancelDismissListener implements DialogInterface.OnCancelListener {
    final ApplyConfigClickListener owner;

    ConfigErrorCancelDismissListener(ApplyConfigClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.owner.owner.profileHolder != null) {
            this.owner.owner.profileHolder.dismiss();
        }
    }
}
