/*
 * Turns flings into swipe calls. The larger of the horizontal and vertical travel picks the axis,
 * and a swipe fires only when both travel and speed along that axis exceed 100. Horizontal swipes
 * call the owner's instance methods, and vertical ones call the class's static methods.
 */
package com.dorrelia.gui;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    final SwipeTouchListener owner;

    private SwipeGestureListener(SwipeTouchListener owner) {
        this.owner = owner;
    }

    SwipeGestureListener(SwipeTouchListener owner, byte unused) {
        this(owner);
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // Returning true claims the down event, which the detector needs so the rest of the
        // gesture reaches onFling.
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Example: a move of 150 right and 40 down with velocityX 600 is horizontal, passes
            // both thresholds and calls onSwipeRight. The same move at velocityX 80 calls nothing.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 100.0F && Math.abs(velocityX) > 100.0F) {
                    if (diffX > 0.0f) {
                        this.owner.onSwipeRight();
                    } else {
                        this.owner.onSwipeLeft();
                    }
                }
            } else if (Math.abs(diffY) > 100.0F && Math.abs(velocityY) > 100.0F) {
                if (diffY > 0.0f) {
                    SwipeTouchListener.onSwipeDown();
                } else {
                    SwipeTouchListener.onSwipeUp();
                }
            }
             // The result is true whenever no exception occurs, even if no swipe fired; after an
             // exception it stays false.
             result = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }
}
