/*
 * Click handler for one CA or CRL row. certName names the entry. A click opens a confirm dialog
 * whose delete button runs ConfirmCertDeleteListener and whose cancel button runs
 * CancelCertDeleteListener.
 */
package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.xnmvpntrial.R;

final class CertDeleteClickListener implements View.OnClickListener {
    public String certName;
    final PkiController owner;

    CertDeleteClickListener(PkiController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        ConfirmCertDeleteListener confirmCertDeleteListener = new ConfirmCertDeleteListener(this);
        CancelCertDeleteListener cancelCertDeleteListener = new CancelCertDeleteListener(this);
        String message = this.owner.activity.getLocalizedString(R.string.del_cert_confirm);
        String deleteText = this.owner.activity.getLocalizedString(R.string.btn_delete);
        String cancelText = this.owner.activity.getLocalizedString(R.string.btn_cancel);
        // The new dialog replaces the reference in confirmDialog, which is the field both
        // listeners later dismiss.
        this.owner.confirmDialog = new ConfirmDialog(this.owner.activity, confirmCertDeleteListener, cancelCertDeleteListener, message, deleteText, cancelText, this.owner.activity.getTypeface());
        this.owner.confirmDialog.show();
    }
}
