/*
 * Watches the lock screen's PIN field. It caps input at four characters, redraws the progress
 * images, and checks a full four-character entry against the stored screen lock PIN, playing the
 * shake animation on the PIN layout in either case. It reads ScreenLockView's package-private
 * fields, so ScreenLockView.buildViews must have run.
 */
package com.dorrelia.gui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorrelia.xnmvpntrial.R;

final class PinTextWatcher implements TextWatcher {
    String pinText;
    final ScreenLockView owner;

    PinTextWatcher(ScreenLockView owner) {
        this.owner = owner;
    }

    @Override
    public final void beforeTextChanged(CharSequence cs, int start, int count, int after) {
        // Saves the text before each edit, so afterTextChanged can restore it when the edit goes
        // past four characters.
        this.pinText = cs.toString();
    }

    @Override
    public final void onTextChanged(CharSequence cs, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Longer than four characters: the field is reset to pinText, the text before the change.
        // That setText calls this method again with the shorter text.
        if (editable.length() > 4) {
            MainActivity.findEditText(this.owner.pinLayout).setText(this.pinText);
        } else if (this.owner.pinInput.getText().toString().length() == 4) {
            Animation anim = AnimationUtils.loadAnimation(this.owner.activity, R.anim.shake);
            if (this.owner.pinInput.getText().toString().equals(this.owner.apiManager.getGlobalProps().screenLockPin)) {
                anim.setDuration(50L);
                this.owner.activity.showPinProgress(this.owner.pinButtons, this.owner.pinInput.getText().toString().length());
                anim.setAnimationListener(new ScreenLockSlideEndListener(this));
            } else {
                anim.setDuration(200L);
                anim.setAnimationListener(new PinErrorAnimationListener(this));
            }

            MainActivity.findPinLayout(this.owner.pinLayout).startAnimation(anim);
        } else {
            // Fewer than four characters, including zero after a delete or a reset to empty, only
            // redraws the progress for that length.
            this.owner.activity.showPinProgress(this.owner.pinButtons, this.owner.pinInput.getText().toString().length());
        }

    }
}
