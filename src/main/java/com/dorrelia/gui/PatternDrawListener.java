/*
 * Handles the draw stage of pattern setup. A finished pattern with fewer than four points marks
 * the draw view Wrong and shows the error label. A longer one is saved in controller.pattern as a
 * string, the stage becomes CONFIRM, and the form swaps to the confirm layout. Starting or
 * clearing a pattern resets the view to Correct.
 */
package com.dorrelia.gui;

import android.widget.TextView;

import com.dorrelia.gui.widgets.DisplayMode;
import com.dorrelia.gui.widgets.PatternListener;
import com.dorrelia.gui.widgets.PatternUtils;
import com.dorrelia.xnmvpntrial.R;

import java.util.List;

final class PatternDrawListener implements PatternListener
{
    final PatternController controller;
    
    PatternDrawListener(PatternController controller)
    {
        this.controller = controller;
    }

    @Override
    public final void onPatternStarted()
    {
        controller.drawView.setDisplayMode(DisplayMode.Correct);
    }

    @Override
    public final void onPatternDetected(List list)
    {
        // The count is of list items, not string length: a three-item list is rejected and a
        // four-item one is accepted.
        if (list.size() < 4)
        {
            //display an error.
            this.controller.drawView.setDisplayMode(DisplayMode.Wrong);
            TextView textLabel = MainActivity.findLabel(this.controller.drawLayout);
            textLabel.setText(controller.activity.getResources().getString(R.string.screenlock_draw_pattern_error));
        }
        else
        {
            controller.pattern = PatternUtils.patternToString(list);

            controller.stage = PatternStage.CONFIRM;

            controller.patternForm.removeAllViews();
            MainActivity.addViewCentered(controller.patternForm, controller.confirmLayout);

            controller.confirmLayout.requestFocus();
        }

    }

    @Override
    public final void onPatternCleared()
    {
        controller.drawView.setDisplayMode(DisplayMode.Correct);
    }
}
