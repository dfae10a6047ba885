/*
 * Appends the trimmed text of the pressed Button to the first-stage pinField. Any clicked view
 * that is not a Button is ignored.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.Button;

final class DigitButtonListener implements View.OnClickListener
{
    final PinSetupController controller;
    DigitButtonListener(PinSetupController controller)
    {
        this.controller = controller;    
    }
    public final void onClick(View v)
    {
        if (v instanceof Button)
        {
            Button pressedKey = (Button) v;
            controller.pinField.append(pressedKey.getText().toString().trim());
        }

    }
}
