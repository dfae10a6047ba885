/*
 * Pattern lock callbacks for ScreenLockView. Starting or clearing a pattern resets the view to the
 * Correct display mode. A finished pattern is either rejected, by setting the Wrong mode and the
 * localized draw-pattern error text on the label in patternLayout, or, when it matches the stored
 * screenLockPattern, unlocks the screen and reports true to lockTarget.
 */
package com.dorrelia.gui;

import android.widget.TextView;

import com.dorrelia.gui.widgets.DisplayMode;
import com.dorrelia.gui.widgets.OnPatternListener;
import com.dorrelia.gui.widgets.PatternUtils;
import com.dorrelia.xnmvpntrial.R;

import java.util.List;

final class PatternInputListener implements OnPatternListener {
    final ScreenLockView owner;

    PatternInputListener(ScreenLockView screenLockView) {
        this.owner = screenLockView;
    }

    @Override
    public final void onPatternStart() {
        this.owner.patternView.setDisplayMode(DisplayMode.Correct);
    }

    @Override
    public final void onPatternDetected(List list) {
        // Patterns of fewer than 4 cells are rejected before any comparison; for example, a 3-cell
        // stroke shows the Wrong mode and the error text.
        if(list.size() < 4) {
            this.owner.patternView.setDisplayMode(DisplayMode.Wrong);
            TextView label = MainActivity.findLabel(owner.patternLayout);
            label.setText(this.owner.activity.getLocalizedString(R.string.screenlock_draw_pattern_error));
            return;
        }
        // The pattern's string form must equal screenLockPattern exactly. Any other value shows the
        // error and leaves the lock up.
        if(PatternUtils.patternToString(list).equals(this.owner.apiManager.getGlobalProps().screenLockPattern)) {
            // The lock is hidden before lockTarget is told, and when no lockTarget is set the lock
            // only hides.
            this.owner.hideLockScreen();
            if(ScreenLockView.lockTarget != null) {
                ScreenLockView.lockTarget.onFlag(true);
            }
        } else {
            this.owner.patternView.setDisplayMode(DisplayMode.Wrong);
            TextView label = MainActivity.findLabel(owner.patternLayout);
            label.setText(this.owner.activity.getLocalizedString(R.string.screenlock_draw_pattern_error));
        }
    }

    @Override
    public final void onPatternCleared() {
        this.owner.patternView.setDisplayMode(DisplayMode.Correct);
    }
}
