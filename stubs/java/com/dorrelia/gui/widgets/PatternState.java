// Stand-in for the repackaged pattern-lock library: how LockPatternView shows the drawn pattern.
package com.dorrelia.gui.widgets;

public enum PatternState {
    Correct, Wrong
}
