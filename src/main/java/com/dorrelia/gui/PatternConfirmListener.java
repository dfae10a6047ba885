/*
 * Handles the confirm stage of pattern setup. Each start or clear resets the confirm view to
 * Correct. A finished pattern is turned into a string and compared with the one saved in the draw
 * stage. On a match, it stores PATTERN and that pattern in the global settings, clears both views,
 * refreshes the MORE menu and shows the MORE screen. On a mismatch, it marks the view Wrong and
 * shows the error label.
 */
package com.dorrelia.gui;

import android.widget.TextView;

import com.dorrelia.api.VpnMessageException;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.ScreenLockType;
import com.dorrelia.gui.widgets.DisplayMode;
import com.dorrelia.gui.widgets.PatternListener;
import com.dorrelia.gui.widgets.PatternUtils;
import com.dorrelia.xnmvpntrial.R;

import java.util.List;

final class PatternConfirmListener implements PatternListener
{
    final PatternController controller;
    PatternConfirmListener(PatternController controller)
    {
        this.controller = controller;    
    }

    @Override
    public final void onPatternStarted()
    {
        controller.confirmView.setDisplayMode(DisplayMode.Correct);
    }

    @Override
    public final void onPatternDetected(List list)
    {
        if (PatternUtils.patternToString(list).equals(controller.pattern))
        {
            GlobalSettings globalProps = controller.api.getGlobalProps();
            globalProps.screenLockType = ScreenLockType.PATTERN;
            globalProps.screenLockPattern = controller.pattern;

            try
            {
                controller.api.setGlobalProps(globalProps);
                controller.drawView.clearPattern();
                controller.confirmView.clearPattern();

                controller.activity.getMoreMenu().refreshAll();
                controller.activity.showScreen(Screen.MORE);
            }
            catch (VpnMessageException e)
            {
                // If saving fails, the exception is only printed, and the views and screen stay as
                // they are.
                e.printStackTrace();

            }
        }
        else
        {
            //display an error.
            this.controller.confirmView.setDisplayMode(DisplayMode.Wrong);
            TextView textLabel = MainActivity.findLabel(this.controller.confirmLayout);
            textLabel.setText(controller.activity.getResources().getString(R.string.screenlock_draw_pattern_error));
        }

    }


    @Override
    public final void onPatternCleared()
    {
        controller.confirmView.setDisplayMode(DisplayMode.Correct);
    }
}
