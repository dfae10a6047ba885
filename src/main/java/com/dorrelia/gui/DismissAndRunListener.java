/*
 * Click handler for one file type choice. It closes confirmDialog and starts the file chooser for
 * the choice's index, which is fixed when the listener is built.
 */
package com.dorrelia.gui;

import android.view.View;

final class DismissAndRunListener implements View.OnClickListener {
    final FileTypeClickListener owner;
    final int index;

    DismissAndRunListener(FileTypeClickListener owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        // A missing dialog is skipped, but startFileChooser still runs.
        if (this.owner.owner.confirmDialog != null) {
            this.owner.owner.confirmDialog.dismiss();
        }
        PkiController.startFileChooser(this.owner.owner, this.index);
    }
}
