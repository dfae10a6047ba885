/*
 * Turns a yes/no toggle answer into navigation on MainActivity.
 */
package com.dorrelia.gui;

import com.dorrelia.api.callback.ToggleCallback;

final class ConfigPromptListener extends ToggleCallback {
    final MainActivity activity;

    ConfigPromptListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onToggle(boolean flag) {
        // false closes the activity; true switches to the CONFIG screen instead.
        if(!flag) {
            this.activity.finish();
        } else {
            this.activity.showScreen(Screen.CONFIG);
        }
    }
}
