/*
 * Builds and shows the screen-lock confirmation form, which asks for a PIN or a pattern depending
 * on the stored global settings. initViews must run before show, because show resets and places
 * the PIN and pattern panels and the child views that initViews creates and looks up. show keeps
 * the caller's callback on the form, then either reports true at once when no usable lock is set
 * or puts the matching panel into the confirmation container.
 */
package com.dorrelia.gui;

import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.callback.FlagCallback;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.ScreenLockType;
import com.dorrelia.gui.widgets.LockPatternView;
import com.dorrelia.xnmvpntrial.R;

import java.util.List;

public final class ScreenLockForm {
    MainActivity activity;
    private List digitButtons;
    private Button okButton;
    private Button clearButton;
    LinearLayout pinPanel;
    LinearLayout patternPanel;
    EditText pinInput;
    LockPatternView patternView;
    List pinKeys;
    FlagCallback callback;
    private RelativeLayout confirmForm;
    /**
     * Four-character PIN limit filter, built in the constructor with this form as owner.
     */
    InputFilter filter;
    VpnConfigStore lockSettings;
    private FirewallManager store;

    /**
     * Lock settings are taken from the activity once here; show reads their global properties
     * fresh on each call.
     */
    public ScreenLockForm(final MainActivity activity) {
        this.filter = new PinLengthInputFilter(this);
        this.activity = activity;
        this.lockSettings = activity.getVpnManager();
        this.store = activity.getProfileStore();
    }

    public final void initViews() {
        (this.confirmForm = this.activity.findViewById(R.id.screenlock_confirm_form)).setOnTouchListener(this.activity.getTouchHandler());
        // The PIN panel is created with a watcher bound to this form; its edit field, progress
        // images and keypad buttons are then looked up inside it.
        this.pinPanel = this.activity.createPinItem(this.activity.getLocalizedString(R.string.screenlock_login_pin), "", new LockFormPinTextWatcher(this));
        this.pinInput = MainActivity.findEditText(this.pinPanel);
        this.pinKeys = MainActivity.findPinImages(this.pinPanel);
        this.digitButtons = MainActivity.findPinButtons(this.pinPanel);
        this.clearButton = MainActivity.findCancelButton(this.pinPanel);
        this.okButton = MainActivity.findDeleteButton(this.pinPanel);
        for (final Button btn : (List<Button>) this.digitButtons) {
            btn.setOnClickListener(new LockFormKeypadButtonListener(this));
        }
        this.clearButton.setOnClickListener(new CancelClickListener(this));
        // The button returned by findDeleteButton is kept as okButton and gets the backspace
        // listener.
        this.okButton.setOnClickListener(new FormBackspaceClickListener(this));
        this.patternPanel = this.activity.createPatternItem(this.activity.getLocalizedString(R.string.screenlock_login_pattern), new PatternListener(this));
        this.patternView = MainActivity.findPatternView(this.patternPanel);
    }

    public final void show(final FlagCallback callback) {
        this.callback = callback;
        // Example: lock enabled with type PIN but an empty PIN makes both inner clauses true, so
        // the form is skipped and the callback gets true.
        final GlobalSettings set = this.lockSettings.getGlobalProps();
        // Without a usable PIN or pattern the check is reported as passed.
        if (!set.screenLockEnabled
                || (set.screenLockType != ScreenLockType.PIN || set.screenLockPin == null || set.screenLockPin.isEmpty())
                && (set.screenLockType != ScreenLockType.PATTERN || set.screenLockPattern == null || set.screenLockPattern.isEmpty())) {
            // A null callback means the caller wants no result, so the method just returns.
            if (this.callback == null) {
                return;
            }
            this.callback.onFlag(true);
            return;
        }
        // Both panels are reset before one is shown, clearing any earlier entry, progress images
        // and labels.
        this.pinInput.setText("");
        this.activity.showPinProgress(this.pinKeys, 0);
        this.patternView.clearPattern();
        MainActivity.findLabel(this.pinPanel).setText(this.activity.getLocalizedString(R.string.screenlock_login_pin));
        MainActivity.findLabel(this.patternPanel).setText(this.activity.getLocalizedString(R.string.screenlock_login_pattern));
        // The container is emptied so only one panel is ever inside it.
        this.confirmForm.removeAllViews();
        // Getting here means the type is PIN with a non-empty PIN or PATTERN with a non-empty
        // pattern, so the else branch is always the pattern case.
        if (set.screenLockType == ScreenLockType.PIN) {
            this.pinInput.setText("");
            MainActivity.addViewFilled(this.confirmForm, this.pinPanel);
        } else {
            this.patternView.clearPattern();
            MainActivity.addViewCentered(this.confirmForm, this.patternPanel);
        }
    }
}
