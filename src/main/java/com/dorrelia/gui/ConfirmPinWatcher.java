/*
 * Drives the second stage of PIN setup. beforeTextChanged saves the text before each edit, and
 * afterTextChanged puts it back when an edit would pass four characters. For shorter entries it
 * updates the confirm dots. At exactly four it compares the entry with the first PIN and starts a
 * shake on the confirm pin view, whose listener completes the step: PinMatchAnimationListener
 * saves the PIN, and PinMismatchAnimationListener clears the entry and shows an error.
 */
package com.dorrelia.gui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.dorrelia.xnmvpntrial.R;

final class ConfirmPinWatcher implements TextWatcher
{
    final PinSetupController controller;
    /**
     * Holds the text as it was before the latest edit; restoring it undoes an edit that went past
     * four characters.
     */
    String overflowText;
    ConfirmPinWatcher(PinSetupController controller)
    {
        this.controller = controller;
    }
  
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        overflowText = s.toString();
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public final void afterTextChanged(Editable s)
    {
            // For more than 4 characters, the text is replaced with overflowText, the text before
            // the change. That setText fires this watcher again.
            if (s.length() > 4)
            {
                EditText editText = MainActivity.findEditText(controller.confirmLayout);
                editText.setText(overflowText);
            }
            else
            {
                if (controller.confirmPinField.getText().toString().length() != 4)
                {
                    controller.activity.showPinProgress(controller.confirmDots, controller.confirmPinField.getText().toString().length());
                }
                else
                {
                    controller.activity.showPinProgress(controller.confirmDots, controller.confirmPinField.getText().toString().length());
                    Animation animation = AnimationUtils.loadAnimation(controller.activity, R.anim.shake);

                    String firstPin = controller.pinField.getText().toString();

                    // Only the exact same four characters match: for example, a first PIN of 1234
                    // and a confirmation of 1243 get the 200 ms mismatch shake instead of the 50
                    // ms one.
                    if (firstPin.equals(controller.confirmPinField.getText().toString()))
                    {
                        animation.setDuration(50);
                        animation.setAnimationListener(new PinMatchAnimationListener(this, firstPin));
                    }
                    else
                    {
                        animation.setDuration(200);
                        animation.setAnimationListener(new PinMismatchAnimationListener(this));
                    }

                    MainActivity.findPinLayout(this.controller.confirmLayout).startAnimation(animation);
                }
            }

    }
}
