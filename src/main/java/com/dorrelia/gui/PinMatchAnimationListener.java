/*
 * Finishes PIN setup once the match shake ends. It empties both PIN fields and resets both dot
 * rows to zero. It then writes PIN as the screen lock type, with the given pin, into the global
 * settings, refreshes the MORE menu and shows the MORE screen.
 */
package com.dorrelia.gui;

import android.view.animation.Animation;

import com.dorrelia.api.VpnMessageException;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.ScreenLockType;

final class PinMatchAnimationListener implements Animation.AnimationListener
{
    final ConfirmPinWatcher watcher;
    /**
     * The PIN is captured when the match is found, because both fields are cleared before it is
     * saved.
     */
    final String pin;
    PinMatchAnimationListener(ConfirmPinWatcher watcher, String pin)
    {
        this.watcher = watcher;
        this.pin = pin;
    }

    public final void onAnimationStart(Animation animation)
    {
    }

    public final void onAnimationEnd(Animation animation)
    {
        watcher.controller.pinField.setText("");
        watcher.controller.confirmPinField.setText("");
        watcher.controller.activity.showPinProgress(watcher.controller.dots, 0);
        watcher.controller.activity.showPinProgress(watcher.controller.confirmDots, 0);

        GlobalSettings globalProps = watcher.controller.api.getGlobalProps();
        globalProps.screenLockType = ScreenLockType.PIN;
        globalProps.screenLockPin = pin;

        try
        {
            watcher.controller.api.setGlobalProps(globalProps);
            watcher.controller.activity.getMoreMenu().refreshAll();
            watcher.controller.activity.showScreen(Screen.MORE);
        }
        catch (VpnMessageException e)
        {
            // If saving fails, the fields are already cleared but the screen does not change.
            e.printStackTrace();

        }
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }
}
