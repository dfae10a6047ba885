/*
 * Shared click handler for the PIN keypad buttons: appends the clicked Button's trimmed label to
 * ScreenLockView.pinInput.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.Button;

final class KeypadButtonListener implements View.OnClickListener {
    final ScreenLockView owner;

    KeypadButtonListener(ScreenLockView screenLockView) {
        this.owner = screenLockView;
    }

    @Override
    public final void onClick(View view) {
        // Clicks from views that are not Buttons add nothing.
        if((view instanceof Button)) {
            this.owner.pinInput.append(((Button)view).getText().toString().trim());
        }
    }
}
