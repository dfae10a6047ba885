/*
 * Deletes the last character of the controller's pinField on each click. An empty field is left
 * alone, which keeps substring from getting an end index of -1.
 */
package com.dorrelia.gui;

import android.view.View;

final class BackspaceClickListener implements View.OnClickListener
{
    final PinSetupController controller;    
    BackspaceClickListener(PinSetupController pinController)
    {
        controller = pinController;
    }
    public final void onClick(View v)
    {
        String currentText = controller.pinField.getText().toString();
        if (!currentText.isEmpty())
        {
            controller.pinField.setText(currentText.substring(0, currentText.length() - 1));
        }

    }
}
