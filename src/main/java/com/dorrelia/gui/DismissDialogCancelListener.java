/*
 * When a dialog is cancelled, dismisses MainActivity's current errorDialog.
 */
package com.dorrelia.gui;

import android.content.DialogInterface;

final class DismissDialogCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;

    DismissDialogCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // errorDialog may be null, and the check avoids a NullPointerException when none is set.
        if(activity.errorDialog != null) {
            activity.errorDialog.dismiss();
        }
    }
}
