/*
 * Closes the ActivateActivity it was built with by calling finish on every click, whichever view
 * was clicked.
 */
package com.dorrelia.gui;

import android.view.View;

final class ActivateCancelListener implements View.OnClickListener {
    final ActivateActivity activity;

    ActivateCancelListener(ActivateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
