package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.api.model.KeyFileType;

final class RetryActionClickListener implements View.OnClickListener {
    final PkiController owner;
    final String name;
    final int index;
    final KeyFileType type;

    RetryActionClickListener(PkiController owner, String name, int index, KeyFileType type) {
        this.owner = owner;
        this.name = name;
        this.index = index;
        this.type = type;
    }

    @Override
    public final void onClick(View v) {
        // The password is read before the dialog closes. The retry then reuses the name, index and
        // type captured at construction.
        String password = this.owner.decryptDialog.getPassword();
        this.owner.decryptDialog.dismiss();
        this.owner.handleCertResult(this.name, this.index, password, this.type);
    }
}
