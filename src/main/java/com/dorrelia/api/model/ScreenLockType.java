package com.dorrelia.api.model;

/**
 * Screen lock type
 */
public enum ScreenLockType {
    /**
     * When a stored name does not match, parse reads it as PIN.
     */
    PIN, PATTERN
}
