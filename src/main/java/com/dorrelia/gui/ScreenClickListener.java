/*
 * Click handler that switches to the screen it was built with.
 */
package com.dorrelia.gui;

import android.view.View;

final class ScreenClickListener implements View.OnClickListener {
    final ScreenEntry holder;
    final MainActivity activity;
    final Screen screen;

    ScreenClickListener(ScreenEntry entry, MainActivity activity, Screen screen) {
        this.holder = entry;
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        // The activity is read through holder, not through this class's own activity field;
        // ScreenEntry passes the same activity to both.
        holder.activity.showScreen(screen);
    }
}
