/*
 * Focus listener bound to one EditText that asks MainActivity to hide the soft keyboard once that
 * field loses focus.
 */
package com.dorrelia.gui;

import android.view.View;
import android.widget.EditText;

final class FocusHideKeyboardListener implements View.OnFocusChangeListener {
    final MainActivity activity;
    final EditText inputField;

    FocusHideKeyboardListener(MainActivity activity, EditText field) {
        this.activity = activity;
        this.inputField = field;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // hasFocus ^ true is !hasFocus; focus changes on any other view are ignored.
        if((view == inputField) && (hasFocus ^ true)) {
            activity.hideKeyBoard(inputField);
        }
    }
}
