/*
 * After the first PIN's shake ends, replaces the pin form's content with the confirm layout and
 * focuses it, moving setup to the confirm stage. The first PIN stays in pinField for the later
 * comparison.
 */
package com.dorrelia.gui;

import android.view.animation.Animation;

final class PinResetAnimationListener implements Animation.AnimationListener
{
    final FirstPinWatcher watcher;
    PinResetAnimationListener(final FirstPinWatcher watcher)
    {
        this.watcher = watcher;    
    }

    public final void onAnimationStart(Animation animation)
    {
    }


    public final void onAnimationEnd(Animation animation)
    {
        watcher.controller.pinForm.removeAllViews();
        MainActivity.addViewFilled(watcher.controller.pinForm, watcher.controller.confirmLayout);

        watcher.controller.confirmLayout.requestFocus();
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }
}
