/*
 * Appends the trimmed label of a pressed Button to the controller's confirmPinField. Clicks from
 * views that are not Buttons are ignored.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.Button;

final class ConfirmDigitButtonListener implements View.OnClickListener
{
    final PinSetupController controller;
    ConfirmDigitButtonListener(PinSetupController controller)
    {
        this.controller = controller;    
    }

    public final void onClick(View v)
    {
        if (v instanceof Button)
        {
            Button pressedKey = (Button) v;
            controller.confirmPinField.append(pressedKey.getText().toString().trim());
        }

    }
}
