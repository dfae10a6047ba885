// Stand-in for the repackaged pattern-lock library's utils: the stored string form of a pattern,
// one digit 1-9 per cell in drawing order (row by row).
package com.dorrelia.gui.widgets;

import java.util.List;

public final class PatternUtils {
    private PatternUtils() {
    }

    public static String patternToString(List<LockPatternView.Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            sb.append(cell.row * 3 + cell.column + 1);
        }
        return sb.toString();
    }

    public static String encode(List<LockPatternView.Cell> pattern) {
        return patternToString(pattern);
    }
}
