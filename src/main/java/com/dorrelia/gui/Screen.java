/*
 * Identifies each screen that MainActivity.showScreen can switch to.
 */
package com.dorrelia.gui;

public enum Screen {
    CONFIG,
    DASHBOARD,
    LOG,
    MORE,
    PKI,
    SCREENLOCK_CONFIRM,
    PIN,
    PATTERN,
    APPFW,
    ABOUT,
    LOGIN,
    PROFILE,
    ACTIVATION
}
