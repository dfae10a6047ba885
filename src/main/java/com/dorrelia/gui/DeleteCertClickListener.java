/*
 * Opens a delete confirmation for the certificate and private key held in certStore, with
 * ConfirmDeleteCertListener on the delete button and CancelDeleteCertListener on cancel. The
 * dialog is stored in the controller's confirmDialog so that both listeners can close it.
 */
package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.api.model.CertRecord;
import com.dorrelia.api.model.PrivateKeyRecord;
import com.dorrelia.xnmvpntrial.R;

final class DeleteCertClickListener implements View.OnClickListener {
    final PkiController owner;

    DeleteCertClickListener(PkiController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        CertRecord myCert = this.owner.certStore.getCertificate();
        PrivateKeyRecord privateKey = this.owner.certStore.getKey();
        // The prompt appears when either item exists, so a key stored without a certificate can
        // still be deleted. With neither item present, the click does nothing.
        if (myCert != null || privateKey != null) {
            ConfirmDeleteCertListener confirmDeleteCertListener = new ConfirmDeleteCertListener(this);
            CancelDeleteCertListener cancelDeleteCertListener = new CancelDeleteCertListener(this);
            String message = this.owner.activity.getLocalizedString(R.string.del_cert_confirm);
            String deleteText = this.owner.activity.getLocalizedString(R.string.btn_delete);
            String cancelText = this.owner.activity.getLocalizedString(R.string.btn_cancel);
            this.owner.confirmDialog = new ConfirmDialog(this.owner.activity, confirmDeleteCertListener, cancelDeleteCertListener, message, deleteText, cancelText, this.owner.activity.getTypeface());
            this.owner.confirmDialog.show();
        }
    }
}
