/*
 * On a click, empties both the PIN and confirm PIN fields and leaves PIN setup for the MORE
 * screen.
 */
package com.dorrelia.gui;

import android.view.View;

final class ClearClickListener implements View.OnClickListener
{
    final PinSetupController controller;
    ClearClickListener(PinSetupController controller)
    {
        this.controller = controller;
    }

    public final void onClick(View v)
    {
        controller.pinField.setText("");
        controller.confirmPinField.setText("");
        controller.activity.showScreen(Screen.MORE);
    }
}
