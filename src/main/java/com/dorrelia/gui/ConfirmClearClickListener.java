/*
 * Clears both PIN fields and shows the MORE screen on a click, so leaving from the confirm stage
 * also drops the PIN chosen in the first stage.
 */
package com.dorrelia.gui;

import android.view.View;

final class ConfirmClearClickListener implements View.OnClickListener
{
    final PinSetupController controller;
    ConfirmClearClickListener(PinSetupController controller)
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
