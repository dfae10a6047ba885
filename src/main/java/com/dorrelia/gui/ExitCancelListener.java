/*
 * Cancelling the dialog this is attached to finishes MainActivity rather than only closing the
 * dialog.
 */
package com.dorrelia.gui;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;

    ExitCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
