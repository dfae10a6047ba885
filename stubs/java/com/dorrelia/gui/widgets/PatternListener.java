// Stand-in for the repackaged pattern-lock library's listener (android-lockpattern style):
// what LockPatternView reports while a pattern is drawn.
package com.dorrelia.gui.widgets;

import java.util.List;

public interface PatternListener {
    void onPatternStarted();

    default void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }

    void onPatternDetected(List<LockPatternView.Cell> pattern);

    void onPatternCleared();
}
