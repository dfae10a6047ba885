/*
 * Deletes the CA/CRL entry named by the clicked row's certName. If an SSL profile uses that entry
 * as its sslCa, an error message dialog is shown instead. The task reaches the PkiController
 * through the ConfirmCertDeleteListener and CertDeleteClickListener owners.
 */
package com.dorrelia.gui;

import com.dorrelia.api.model.CaCrlRecord;
import com.dorrelia.api.model.IkeMode;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.xnmvpntrial.R;

final class DeleteCertTask implements Runnable {
    final ConfirmCertDeleteListener owner;

    DeleteCertTask(ConfirmCertDeleteListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // A CA still referenced by an SSL profile must not be deleted
        boolean inUse = false;
        for (Object value : this.owner.owner.owner.certStore.getProfiles().values()) {
            // Each profile value is cast to VpnProperties. Only SSL profiles are checked, and the
            // name must equal sslCa exactly.
            VpnProperties vpnProperties = (VpnProperties) value;
            if (vpnProperties.ikeVersion == IkeMode.SSL && vpnProperties.sslCa != null && vpnProperties.sslCa.equals(this.owner.owner.certName)) {
                inUse = true;
                break;
            }
        }
        if (inUse) {
            ConfigErrorOkListener configErrorOkListener = new ConfigErrorOkListener(this);
            new ConfigErrorCancelListener(this);
            String message = this.owner.owner.owner.activity.getLocalizedString(R.string.config_use_error);
            this.owner.owner.owner.errorDialog = new MessageDialog(this.owner.owner.owner.activity, configErrorOkListener, message, this.owner.owner.owner.activity.getTypeface());
            this.owner.owner.owner.errorDialog.show();
            return;
        }
        CaCrlRecord record = this.owner.owner.owner.certStore.findCaCrl(this.owner.owner.certName);
        // An unknown name leaves the store and the list unchanged; refreshCacrlList runs only
        // after a removal.
        if (record != null) {
            this.owner.owner.owner.certStore.removeCaCrl(record);
            this.owner.owner.owner.refreshCacrlList();
        }
    }
}
