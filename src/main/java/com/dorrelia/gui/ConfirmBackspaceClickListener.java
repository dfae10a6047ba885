/*
 * Removes the last character of the controller's confirmPinField on each click. Nothing happens
 * when the field is already empty, so substring never gets an end index of -1.
 */
package com.dorrelia.gui;

import android.view.View;

final class ConfirmBackspaceClickListener implements View.OnClickListener
{
    final PinSetupController controller;
    ConfirmBackspaceClickListener(PinSetupController pinController)
    {
        controller = pinController;
    }

    public final void onClick(View v)
    {
        String currentText = controller.confirmPinField.getText().toString();
        if (!currentText.isEmpty())
        {
            controller.confirmPinField.setText(currentText.substring(0, currentText.length() - 1));
        }

    }
}
