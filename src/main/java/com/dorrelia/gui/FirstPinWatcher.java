/*
 * Watches the first PIN field. It saves the text before each edit and puts it back if an edit
 * would exceed four characters. Below four characters it only updates the dots. At four it plays a
 * 50 ms shake on the select layout's pin view, and PinResetAnimationListener then swaps the form
 * to the confirm layout.
 */
package com.dorrelia.gui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.dorrelia.xnmvpntrial.R;

final class FirstPinWatcher implements TextWatcher
{
    final PinSetupController controller;
    /**
     * Holds the snapshot taken in beforeTextChanged. Restoring it undoes an overlong edit: for
     * example, a fifth digit typed after 1234 brings the field back to 1234.
     */
    String overflowText;
    FirstPinWatcher(PinSetupController controller)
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
        // For more than 4 characters, the text is replaced with overflowText, the text before the
        // change. That setText fires this watcher again.
        if (s.length() > 4)
        {
            EditText editText = MainActivity.findEditText(this.controller.selectLayout);
            editText.setText(overflowText);

        }
        else
        {
            if (controller.pinField.getText().toString().length() != 4)
            {
                controller.activity.showPinProgress(controller.dots, controller.pinField.getText().toString().length());
            }
            else
            {
                controller.activity.showPinProgress(controller.dots, controller.pinField.getText().toString().length());
                Animation animation = AnimationUtils.loadAnimation(controller.activity, R.anim.shake);
                animation.setDuration(50);
                animation.setAnimationListener(new PinResetAnimationListener(this));
                MainActivity.findPinLayout(this.controller.selectLayout).startAnimation(animation);
            }

        }

    }

}
