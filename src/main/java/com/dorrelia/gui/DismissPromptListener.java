/*
 * Closes the PkiController's decryptDialog on click, without reading the password or calling
 * handleCertResult.
 */
package com.dorrelia.gui;

import android.view.View;

final class DismissPromptListener implements View.OnClickListener {
    final PkiController owner;

    DismissPromptListener(PkiController owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        this.owner.decryptDialog.dismiss();
    }
}
