/*
 * Checks the PIN typed on the screen-lock form. It keeps the text from before each change and
 * shows how many digits are in. At four digits it compares the entry with the stored screen-lock
 * PIN and starts a shake whose listener reports success or resets after a failure.
 */
package com.dorrelia.gui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorrelia.xnmvpntrial.R;

final class LockFormPinTextWatcher implements TextWatcher {
   final ScreenLockForm owner;
   String text;

   LockFormPinTextWatcher(ScreenLockForm owner) {
      this.owner = owner;
   }

   public final void afterTextChanged(Editable editable) {
      // With more than four characters the field is reset to text, the text before the change.
      // That setText fires this watcher again with the new content.
      if(editable.length() > 4) {
         MainActivity.findEditText(this.owner.pinPanel).setText(this.text);
      } else if(this.owner.pinInput.getText().toString().length() == 4) {
         this.owner.activity.showPinProgress(this.owner.pinKeys, this.owner.pinInput.getText().toString().length());
         String entered = this.owner.pinInput.getText().toString();
         String pinCode = this.owner.lockSettings.getGlobalProps().screenLockPin;
         Animation shake = AnimationUtils.loadAnimation(this.owner.activity, R.anim.shake);
         // Neither outcome changes the field or calls the form's callback here; each acts in its
         // listener once the shake ends.
         if(entered.equals(pinCode)) {
            shake.setDuration(50L);
            shake.setAnimationListener(new SuccessAnimationListener(this));
         } else {
            shake.setDuration(300L);
            shake.setAnimationListener(new FailureAnimationListener(this));
         }

         MainActivity.findPinLayout(this.owner.pinPanel).startAnimation(shake);
      } else {
         this.owner.activity.showPinProgress(this.owner.pinKeys, this.owner.pinInput.getText().toString().length());
      }

   }

   public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
      // Kept so afterTextChanged can put back the pre-edit text when an edit makes the entry too
      // long.
      this.text = sequence.toString();
   }

   public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
   }
}
