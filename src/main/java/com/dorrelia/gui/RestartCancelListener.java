package com.dorrelia.gui;

import android.content.DialogInterface;

/**
 * Runs on cancel, such as by the back key, and dismisses whatever messageDialog holds.
 */
final class RestartCancelListener implements DialogInterface.OnCancelListener {
    final ApplyConfigClickListener owner;

    RestartCancelListener(ApplyConfigClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.owner.owner.messageDialog != null) {
            this.owner.owner.messageDialog.dismiss();
        }
    }
}
