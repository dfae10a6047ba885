/*
 * Turns horizontal swipes into MainActivity navigation: a right swipe goes backward and a left
 * swipe goes forward. Swipe detection comes from SwipeTouchListener, built with the given context.
 */
package com.dorrelia.gui;

import android.content.Context;

final class MainMenuListener extends SwipeTouchListener {
    final MainActivity activity;

    MainMenuListener(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onSwipeRight() {
        this.activity.navigateBackward();
    }

    @Override
    public final void onSwipeLeft() {
        this.activity.navigateForward();
    }
}
