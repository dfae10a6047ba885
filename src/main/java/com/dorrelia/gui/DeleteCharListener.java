/*
 * Backspace key for the lock screen PIN field: each click removes the last character of
 * ScreenLockView.pinInput.
 */
package com.dorrelia.gui;

import android.view.View;

final class DeleteCharListener implements View.OnClickListener {
    final ScreenLockView owner;

    DeleteCharListener(ScreenLockView screenLockView) {
        this.owner = screenLockView;
    }

    @Override
    public final void onClick(View view) {
        String currentText = this.owner.pinInput.getText().toString();
        // An empty field is left as it is, since substring(0, -1) would throw.
        if(!currentText.isEmpty()) {
            this.owner.pinInput.setText(currentText.substring(0, currentText.length() - 1));
        }
    }
}
