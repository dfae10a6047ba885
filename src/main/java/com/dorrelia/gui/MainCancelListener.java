/*
 * Dialog cancel handler that finishes MainActivity, so cancelling the dialog also closes the whole
 * activity.
 */
package com.dorrelia.gui;

import android.content.DialogInterface;

final class MainCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;

    MainCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
