package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.api.model.KeyFileType;

final class RetryActionClickListener implements View.OnClickListener {
    final PkiController owner;
    final String certPath;
    final int formatCode;
    final KeyFileType type;

    RetryActionClickListener(PkiController owner, String certPath, int formatCode, KeyFileType type) {
        this.owner = owner;
        this.certPath = certPath;
        this.formatCode = formatCode;
        this.type = type;
    }

    @Override
    public final void onClick(View v) {
        // The password is read before the dialog closes. The retry then reuses the path, format code and
        // type captured at construction.
        String password = this.owner.decryptDialog.getPassword();
        this.owner.decryptDialog.dismiss();
        this.owner.handleCertResult(this.certPath, this.formatCode, password, this.type);
    }
}
