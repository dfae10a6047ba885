package com.dorrelia.gui;

import android.text.InputFilter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.gui.widgets.LockPatternView;
import com.dorrelia.xnmvpntrial.R;

/**
 * Two-step pattern setup: draw a pattern, then draw it again to confirm. Only one of the two forms
 * is in patternForm at a time.
 */
public final class PatternController
{
    //specify whether we're currently drawing a new pattern, or confirming one already drawn
    PatternStage stage;

    //the main relative layout that contains a particular form
    RelativeLayout patternForm;

    //the layout for the draw and confirm stages
    LinearLayout drawLayout;
    LinearLayout confirmLayout;

    //the lock pattern views which draw a pattern on the canvas
    LockPatternView drawView;
    LockPatternView confirmView;
    InputFilter lengthFilter = new PatternLengthFilter(this);

    //keep track of the api to set the pattern
    MainActivity activity;
    VpnConfigStore api;

    //keep track of values for the drawing and confirmation
    String pattern;

    //logged in session
    private FirewallManager session;

    /**
     * Instantiates the pattern controller
     *
     * @param activity the main activity
     */
    public PatternController(MainActivity activity)
    {
        // The stores are read once here and kept for the life of the controller.
        this.activity = activity;
        this.api = activity.getVpnManager();
        this.session = activity.getProfileStore();
    }


    /**
     * Initializes the pattern page views
     */
    public final void initViews()
    {
        //get the container for the draw / confirm pattern forms
        patternForm = activity.findViewById(R.id.pattern_form);

        //handle global touch events
        patternForm.setOnTouchListener(activity.getTouchHandler());

        //create the draw form, get all the fields, and attach the relevant listeners
        drawLayout = activity.createPatternItem(activity.getLocalizedString(R.string.screenlock_draw_pattern), new PatternDrawListener(this));
        // reset and both listeners use the views found here, so initViews must run before reset or
        // any drawing.
        drawView = MainActivity.findPatternView(drawLayout);

        //create the confirm form, get all the fields, and attach the relevant listeners
        confirmLayout = activity.createPatternItem(activity.getLocalizedString(R.string.screenlock_draw_pattern_again), new PatternConfirmListener(this));
        confirmView = MainActivity.findPatternView(confirmLayout);

    }


    /**
     * Resets pattern and confirm form
     */
    public final void reset()
    {
        //reset the views
        drawView.clearPattern();
        // Clears both drawings so that no earlier attempt shows when the form reopens.
        confirmView.clearPattern();

        //clear the form
        patternForm.removeAllViews();

        //update the labels
        TextView drawLabel = MainActivity.findLabel(drawLayout);
        // Puts back both prompts, because a failed attempt replaces them with the error text.
        drawLabel.setText(activity.getLocalizedString(R.string.screenlock_draw_pattern));

        TextView confirmLabel = MainActivity.findLabel(confirmLayout);
        confirmLabel.setText(activity.getLocalizedString(R.string.screenlock_draw_pattern_again));

        //reset the value
        pattern = "";


        //show the first stage
        MainActivity.addViewCentered(patternForm, drawLayout);

        //focus the pattern view
        drawView.requestFocus();
    }


}
