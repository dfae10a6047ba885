/*
 * Checks a pattern drawn on the screen-lock form against the stored screen-lock pattern. A
 * finished pattern under four cells, or one that does not match, sets the view to Wrong and shows
 * the error label, while a match reports onFlag(true). onPatternStart and onPatternEnd both set
 * the state back to Correct.
 */
package com.dorrelia.gui;

import android.widget.TextView;

import com.dorrelia.gui.widgets.OnPatternListener;
import com.dorrelia.gui.widgets.PatternState;
import com.dorrelia.gui.widgets.PatternUtils;
import com.dorrelia.xnmvpntrial.R;

import java.util.List;

final class PatternListener implements OnPatternListener {
   final ScreenLockForm owner;

   PatternListener(ScreenLockForm owner) {
      this.owner = owner;
   }

   public final void onPatternStart() {
      this.owner.patternView.setPatternState(PatternState.Correct);
   }

   public final void onPatternComplete(List pattern) {
      // Example: a 3-cell pattern is rejected here before any comparison, with the same error as a
      // mismatch.
      if(pattern.size() < 4) {
         this.owner.patternView.setPatternState(PatternState.Wrong);
         TextView label = MainActivity.findLabel(this.owner.patternPanel);
         label.setText(this.owner.activity.getLocalizedString(R.string.screenlock_draw_pattern_error));
      } else {
         // The comparison uses the encoded string form, so screenLockPattern must have been stored
         // through PatternUtils.encode. With a null callback, a correct pattern does nothing.
         if(PatternUtils.encode(pattern).equals(this.owner.lockSettings.getGlobalProps().screenLockPattern)) {
            if(this.owner.callback != null) {
               this.owner.callback.onFlag(true);
            }
         } else {
            this.owner.patternView.setPatternState(PatternState.Wrong);
            TextView label = MainActivity.findLabel(this.owner.patternPanel);
            label.setText(this.owner.activity.getLocalizedString(R.string.screenlock_draw_pattern_error));
         }
      }

   }

   public final void onPatternEnd() {
      this.owner.patternView.setPatternState(PatternState.Correct);
   }
}
