/*
 * Delete button of the CA/CRL prompt: logs the action, runs DeleteCertTask, then closes
 * confirmDialog.
 */
package com.dorrelia.gui;

import android.util.Log;
import android.view.View;

final class ConfirmCertDeleteListener implements View.OnClickListener {
    final CertDeleteClickListener owner;

    ConfirmCertDeleteListener(CertDeleteClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        Log.e("xnvpn", "delete");
        // A click arrives on the UI thread, so runOnUiThread runs the task at once, before the
        // prompt closes.
        this.owner.owner.activity.runOnUiThread(new DeleteCertTask(this));
        if (this.owner.owner.confirmDialog != null) {
            this.owner.owner.confirmDialog.dismiss();
        }
    }
}
