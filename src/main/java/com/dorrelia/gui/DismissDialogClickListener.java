/*
 * View click handler that dismisses MainActivity's errorDialog, the click counterpart of
 * DismissDialogCancelListener; a null errorDialog is skipped.
 */
package com.dorrelia.gui;

import android.view.View;

final class DismissDialogClickListener implements View.OnClickListener {
    final MainActivity activity;

    DismissDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if(activity.errorDialog != null) {
            activity.errorDialog.dismiss();
        }
    }
}
