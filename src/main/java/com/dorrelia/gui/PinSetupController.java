package com.dorrelia.gui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.xnmvpntrial.R;

import java.util.List;

/**
 * PIN setup in two stages: enter 4 digits on the select form, then repeat them on the confirm
 * form. Each form has its own field, keypad, dots and buttons.
 */
public final class PinSetupController
{
   
    //the main relative layout that contains a particular form
    RelativeLayout pinForm;

    //the layout for the select and confirm stages
    LinearLayout selectLayout;
    LinearLayout confirmLayout;

    //the number fields for pin entry
    EditText pinField;
    /**
     * The fields hold the digits typed so far. The dots mirror each field's length through
     * showPinProgress.
     */
    EditText confirmPinField;

    //the keypad buttons
    private List digitButtons;
    private Button clearButton;
    private Button backspaceButton;

    private List confirmDigitButtons;
    private Button confirmClearButton;
    private Button confirmBackspaceButton;

    //the dots for showing pin entry
    List dots;
    List confirmDots;


    //keep track of the api to set the pin
    MainActivity activity;
    VpnConfigStore api;

    //logged in session
    private FirewallManager session;

    /**
     * Instantiates the pin form controller
     *
     * @param activity the main activity
     */
    public PinSetupController(MainActivity activity)
    {
        // The stores are read once here and kept for the life of the controller.
        this.activity = activity;
        this.api = activity.getVpnManager();
        this.session = activity.getProfileStore();
    }


    /**
     * Initializes the pin page views
     */
    public final void initViews()
    {
        //get the container for the select / confirm pin forms
        pinForm = activity.findViewById(R.id.pin_form);


        //handle global touch events
        pinForm.setOnTouchListener(activity.getTouchHandler());

        //create the select form, get all the fields, and attach the relevant listeners
        selectLayout = activity.createPinItem(activity.getLocalizedString(R.string.screenlock_select_pin), "", new FirstPinWatcher(this));

        // The watcher passed to createPinItem sees every change to this field, including digits
        // appended by the keypad.
        pinField = MainActivity.findEditText(selectLayout);


        dots = MainActivity.findPinImages(selectLayout);
        digitButtons = MainActivity.findPinButtons(selectLayout);
        clearButton = MainActivity.findCancelButton(selectLayout);
        backspaceButton = MainActivity.findDeleteButton(selectLayout);


        // Every digit button shares one listener, which appends the button's own label. The order
        // of the list does not matter.
        for (Object digitButton : digitButtons)
        {
            ((Button) digitButton).setOnClickListener(new DigitButtonListener(this));
        }

        // Cancel leaves setup and clears both fields.
        clearButton.setOnClickListener(new ClearClickListener(this));

        backspaceButton.setOnClickListener(new BackspaceClickListener(this));

        //create the confirm form, get all the fields, and attach the relevant listeners
        confirmLayout = activity.createPinItem(activity.getLocalizedString(R.string.screenlock_select_pin_again), "", new ConfirmPinWatcher(this));
        confirmPinField = MainActivity.findEditText(confirmLayout);
        confirmDots = MainActivity.findPinImages(confirmLayout);
        confirmDigitButtons = MainActivity.findPinButtons(confirmLayout);
        confirmClearButton = MainActivity.findCancelButton(confirmLayout);
        confirmBackspaceButton = MainActivity.findDeleteButton(confirmLayout);


        // The confirm keypad writes only to confirmPinField, so the first PIN stays untouched for
        // the comparison.
        for (Object digitButton : confirmDigitButtons)
        {
            ((Button) digitButton).setOnClickListener(new ConfirmDigitButtonListener(this));
        }

        confirmClearButton.setOnClickListener(new ConfirmClearClickListener(this));

        confirmBackspaceButton.setOnClickListener(new ConfirmBackspaceClickListener(this));
    }

    /**
     * Call after initViews, since all four buttons are assigned there.
     */
    public final void updateButtonLabels()
    {
        confirmClearButton.setText(activity.getLocalizedString(R.string.btn_cancel));
        confirmBackspaceButton.setText(activity.getLocalizedString(R.string.btn_delete));

        clearButton.setText(activity.getLocalizedString(R.string.btn_cancel));
        backspaceButton.setText(activity.getLocalizedString(R.string.btn_delete));
    }

    /**
     * Resets pin and confirm form
     */
    public final void reset()
    {
        //reset the views
        pinField.setText("");
        // Clearing the fields fires both watchers with empty text, and the dots are then set to
        // zero explicitly.
        confirmPinField.setText("");
        activity.showPinProgress(dots, 0);
        activity.showPinProgress(confirmDots, 0);

        //clear the form
        pinForm.removeAllViews();

        //update the labels
        TextView selectLabel = MainActivity.findLabel(selectLayout);
        // The labels may still hold the mismatch error, so both prompts are restored.
        selectLabel.setText(activity.getLocalizedString(R.string.screenlock_select_pin));

        TextView confirmLabel = MainActivity.findLabel(confirmLayout);
        confirmLabel.setText(activity.getLocalizedString(R.string.screenlock_select_pin_again));

        // The select form is shown first. The confirm form is added only after 4 digits are
        // entered.
        MainActivity.addViewFilled(pinForm, selectLayout);

        //focus the pin field
        pinField.requestFocus();
    }


}
