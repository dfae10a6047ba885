package com.dorrelia.gui;

/**
 * Represents whether we are selecting our pattern, or confirming our first pattern
 */
public enum PatternStage
{
    /**
     * CONFIRM is set once the first drawing has at least 4 points.
     */
    SELECT, CONFIRM;
}
