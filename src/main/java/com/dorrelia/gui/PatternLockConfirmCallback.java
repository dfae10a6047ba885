/*
 * Result of lock confirmation before pattern setup. When confirmed, it shows the PATTERN screen
 * and resets the pattern setup; otherwise it returns to the MORE screen and refreshes the whole
 * more menu.
 */
package com.dorrelia.gui;

import com.dorrelia.api.callback.FlagCallback;

final class PatternLockConfirmCallback extends FlagCallback {
    final PatternLockClickListener listener;

    PatternLockConfirmCallback(PatternLockClickListener patternLockClickListener) {
        this.listener = patternLockClickListener;
    }

    @Override
    public void onFlag(boolean lockConfirmed) {
        if (lockConfirmed) {
            this.listener.menu.activity.showScreen(Screen.PATTERN);
            this.listener.menu.activity.getPatternSetup().reset();
        } else {
            this.listener.menu.activity.showScreen(Screen.MORE);
            this.listener.menu.activity.getMoreMenu().refreshAll();
        }

    }
}
