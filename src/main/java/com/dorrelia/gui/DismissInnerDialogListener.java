/*
 * Closes the confirmDialog of the PkiController reached through the FileTypeClickListener owner,
 * without starting a file chooser; a null dialog is skipped.
 */
package com.dorrelia.gui;

import android.view.View;

final class DismissInnerDialogListener implements View.OnClickListener {
    final FileTypeClickListener owner;

    DismissInnerDialogListener(FileTypeClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.owner.confirmDialog != null) {
            this.owner.owner.confirmDialog.dismiss();
        }
    }
}
