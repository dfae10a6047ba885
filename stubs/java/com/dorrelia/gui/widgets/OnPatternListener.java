// Stand-in for the repackaged pattern-lock library's second listener style; LockPatternView
// reports through PatternListener, and these defaults map its calls onto this style's names.
package com.dorrelia.gui.widgets;

import java.util.List;

public interface OnPatternListener extends PatternListener {
    default void onPatternStart() {
    }

    default void onPatternComplete(List<LockPatternView.Cell> pattern) {
    }

    default void onPatternEnd() {
    }

    @Override
    default void onPatternStarted() {
        onPatternStart();
    }

    @Override
    default void onPatternDetected(List<LockPatternView.Cell> pattern) {
        onPatternComplete(pattern);
    }

    @Override
    default void onPatternCleared() {
        onPatternEnd();
    }
}
