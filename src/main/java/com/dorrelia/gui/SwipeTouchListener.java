/*
 * Touch listener that forwards every event to a GestureDetector wired to SwipeGestureListener, and
 * returns the detector's result as whether the event was consumed. The swipe methods have empty
 * bodies here.
 */
package com.dorrelia.gui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector detector;

    public SwipeTouchListener(Context ctx) {
        detector = new GestureDetector(ctx, new SwipeGestureListener(this, (byte) 0));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public static void onSwipeUp() {
    }

    public static void onSwipeDown() {
    }
}
